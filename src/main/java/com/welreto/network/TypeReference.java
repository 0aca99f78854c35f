/*
 * Captures a generic type argument at run time so that Gson can parse into parameterized types. A
 * caller creates an anonymous subclass such as new TypeReference<ConfirmationResponse>() {}. The
 * constructor finds the direct subclass of TypeReference, reads its generic superclass and keeps
 * the first type argument. Equality and hashing depend only on that captured type.
 */
package com.welreto.network;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeReference<T>
{
    private final Type type;

    public TypeReference()
    {
        Class<?> typeReferenceSubclass = findParameterizedTypeReferenceSubclass(getClass());
        Type superClass = typeReferenceSubclass.getGenericSuperclass();
        // A subclass that extends TypeReference without a type argument has a plain Class as its
        // superclass, so construction fails here.
        if (!ParameterizedType.class.isInstance(superClass))
            throw new IllegalArgumentException("");
        Type[] actualTypeArguments = ((ParameterizedType)superClass).getActualTypeArguments();
        type = actualTypeArguments[0];
    }

    public Type getType()
    {
        return type;
    }

    @Override
    public boolean equals(Object o)
    {
        return (this == o) || ((o instanceof TypeReference) && (type.equals(((TypeReference)o).type)));
    }

    @Override
    public int hashCode()
    {
        return type.hashCode();
    }

    @Override
    public String toString()
    {
        return "TypeReference<" + type + ">";
    }

    // Walks up to the direct subclass of TypeReference, which carries the type argument.
    private static Class<?> findParameterizedTypeReferenceSubclass(Class<?> child)
    {
        Class<?> parent = child.getSuperclass();
        if (Object.class.equals(parent))
            throw new IllegalStateException("Expected TypeReference superclass");
        return TypeReference.class.equals(parent) ? child : findParameterizedTypeReferenceSubclass(parent);
    }
}
