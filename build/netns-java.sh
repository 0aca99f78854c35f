#!/usr/bin/env bash
# Runs java inside the phone's network namespace: Maven resolves outside, the app runs inside.
bash "$(dirname "$0")/netns.sh"
exec ip netns exec welreto-phone "${JAVA_HOME:-/usr}/bin/java" "$@"
