/*
 * Browses a folder tree through Volley network requests and lets the user pick one entry to copy,
 * move, delete or rename. The current location lives in filePath as a list of segments: "/" for
 * the root, then "name/" for each level. getPath joins these into the path sent with each request.
 * Item taps push or pop segments before a request goes out, and onError undoes that change if the
 * request fails. The tvFileOperation label text doubles as the mode, and onClick branches on it;
 * copy and move keep the picked path in sourcePath while the user browses from the root to a
 * target.
 */
package com.welreto.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welreto.WelreTo;
import com.welreto.R;
import com.welreto.constants.AppConstants;
import com.welreto.models.responses.FilesModel;
import com.welreto.network.requests.CopyFilesRequest;
import com.welreto.network.requests.DeleteFilesRequest;
import com.welreto.network.requests.GetFilesRequest;
import com.welreto.network.requests.MoveFilesRequest;
import com.welreto.network.requests.RenameFilesRequest;
import com.welreto.network.responses.ConfirmationResponse;
import com.welreto.network.volley.VolleyManager;
import com.welreto.ui.adapters.FileBrowserAdapter;

import java.util.ArrayList;

/**
 * Serves as both the swipe-to-refresh listener, which reloads the current path, and the click
 * listener for the label, the cancel text and the five buttons wired in onCreateView.
 */
public class FileBrowserFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public static final String TAG = FileBrowserFragment.class.getName();
    /**
     * These four values are shown as the text of tvFileOperation, and onClick picks its branch by
     * comparing that text, so changing one string changes behaviour as well as the label.
     */
    public static final String SELECT_OPTION = "SELECT";
    public static final String COPY_OPTION = "COPY";
    public static final String MOVE_OPTION = "MOVE";
    public static final String CANCEL_OPTION = "CANCEL";
    /**
     * Passed with each list request so onError knows which path change to undo: REMOVE pushes
     * lastFolder back, ADD pops the appended segment, and REFRESH changes nothing.
     */
    public static final int REMOVE_TYPE = 1;
    public static final int ADD_TYPE = 2;
    public static final int REFRESH_TYPE = 3;

    @BindView(R.id.ll_file_operations_update)
    LinearLayout llFileOperationView;

    @BindView(R.id.tv_file_path)
    TextView tvFilePath;

    @BindView(R.id.rv_files_content)
    RecyclerView rvFilesContent;

    @BindView(R.id.bit_play_content_swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.bit_play_content_progress_view)
    ProgressBar circularProgressView;

    @BindView(R.id.tv_file_operation)
    TextView tvFileOperation;

    @BindView(R.id.tv_cancel_operation)
    TextView tvCancelOperation;

    @BindView(R.id.ll_buttons_container)
    LinearLayout llButtonsContainer;

    @BindView(R.id.bt_copy)
    Button btCopy;

    @BindView(R.id.bt_delete)
    Button btDelete;

    @BindView(R.id.bt_rename)
    Button btRename;

    @BindView(R.id.bt_move)
    Button btMove;

    @BindView(R.id.ll_rename_container)
    LinearLayout llRenameContainer;

    @BindView(R.id.et_rename_file)
    EditText etRenameFile;

    @BindView(R.id.bt_rename_action)
    Button btRenameAction;

    /**
     * Empty outside select mode; set to SELECT_OPTION when the label switches to CANCEL, which
     * makes item taps select an entry instead of navigating.
     */
    private String currentOperation = "";
    private FileBrowserAdapter fileBrowserAdapter;
    private AlertDialog.Builder adDeleteView;
    /**
     * True while the last segment of filePath is a selected entry rather than a folder being
     * listed, so that segment can be popped on reselect, cancel or step up.
     */
    private boolean fileTappedWhileSelectOn = false;
    /**
     * Segment removed by the latest step up, kept so onError can put it back; cleared once it has
     * been restored.
     */
    private String lastFolder = "";

    public static final String FILE_PATH_TAG = "filePath";

    /**
     * Full path of the entry picked for copy or move, for example "/docs/a/", captured before
     * filePath is reset to the root.
     */
    private String sourcePath;

    /**
     * Bundle handed to onCreateView, read and cleared by onResume so the saved path is restored
     * only once.
     */
    private Bundle savedInstanceState;

    /**
     * Path segments from the root: index 0 is "/" and each deeper level adds "name/", so ["/",
     * "docs/", "a/"] stands for "/docs/a/". Its size minus one is the depth passed to the adapter
     * as the folder counter.
     */
    private ArrayList<String> filePath = new ArrayList<>();

    private View.OnClickListener onItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap is ignored unless both the list view and the adapter exist.
            if(rvFilesContent!=null && fileBrowserAdapter!=null) {
                int itemPosition = rvFilesContent.getChildAdapterPosition(view);
                // The folder counter is the depth at the last successful load; when it is above
                // zero, adapter position 0 is handled as the step up to the parent.
                int folderCounter = fileBrowserAdapter.getFolderCounter();
                if (folderCounter > 0 && itemPosition == 0) {
                    // A selected item is dropped first, so the segment popped below is its folder.
                    if (shouldEditFiles(currentOperation) && fileTappedWhileSelectOn) {
                        filePath.remove(filePath.size() - 1);
                        fileTappedWhileSelectOn = false;
                        llFileOperationView.setVisibility(View.GONE);
                    }
                    // The popped segment is kept so a failed load can restore it, e.g. ["/",
                    // "docs/"] becomes ["/"] with lastFolder "docs/".
                    lastFolder = filePath.remove(filePath.size() - 1);
                    // Guards against an empty list, whose joined path would be empty; the root is
                    // put back as "/".
                    if (TextUtils.isEmpty(getPath())) {
                        filePath.add("/");
                    }
                    getFilesRequest(getPath(), REMOVE_TYPE);
                } else {
                    FilesModel.File file = fileBrowserAdapter.getFileByPosition(itemPosition);
                    // An entry without a name can't form a path segment, so the tap is dropped.
                    if (file == null || file.getName() == null) {
                        return;
                    }
                    // Copy and move leave the label INVISIBLE until the user taps an entry here,
                    // so the COPY or MOVE confirm appears only after browsing has begun.
                    if (tvFileOperation.getVisibility() == View.INVISIBLE) {
                        tvFileOperation.setVisibility(View.VISIBLE);
                    }
                    // In select mode the tapped item is only appended and shown, with no listing
                    // request, in place of an item selected before. The flag lets cancel pop it
                    // again.
                    if (shouldEditFiles(currentOperation)) {
                        if (fileTappedWhileSelectOn) {
                            filePath.remove(filePath.size() - 1);
                        }
                        filePath.add(file.getName() + "/");
                        tvFilePath.setText(getPath());
                        llFileOperationView.setVisibility(View.VISIBLE);
                        fileTappedWhileSelectOn = true;
                    } else if (file.getType() == AppConstants.FOLDER_TYPE) {
                        // The segment is appended before the request so getPath includes it; if
                        // the load fails, onError with ADD_TYPE pops it again.
                        filePath.add(file.getName() + "/");
                        getFilesRequest(getPath(), ADD_TYPE);
                    } else {
                        // A plain file can't be opened; outside select mode, tapping one only
                        // shows a message.
                        Toast.makeText(WelreTo.getAppContext(), R.string.file_message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    protected BaseFragment getCurrentFragmentInstance() {
        return this;
    }

    @Override
    protected int getCurrentFragmentLayout() {
        return R.layout.fragment_file_browser;
    }

    public static FileBrowserFragment newInstance() {
        return new FileBrowserFragment();
    }

    /**
     * Dispatches by view id; for the label it dispatches again on the label's current text, which
     * holds the mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){

            // Leaves copy or move mode. filePath is not reset, so the list stays on the folder
            // browsed to, and the label returns to SELECT.
            case R.id.tv_cancel_operation:
                llRenameContainer.setVisibility(View.GONE);
                llFileOperationView.setVisibility(View.GONE);
                llButtonsContainer.setVisibility(View.VISIBLE);
                tvFileOperation.setText(SELECT_OPTION);
                sourcePath = "";
                currentOperation = "";
                tvFileOperation.setVisibility(View.VISIBLE);
                tvCancelOperation.setVisibility(View.GONE);
                break;

            case R.id.tv_file_operation:
                // Entering select mode clears any stale selection flag, so the next tap appends a
                // segment rather than replacing one.
                if(tvFileOperation.getText().toString().equals(SELECT_OPTION)){
                    tvFileOperation.setText(CANCEL_OPTION);
                    currentOperation = SELECT_OPTION;
                    fileTappedWhileSelectOn = false;
                } else if (tvFileOperation.getText().toString().equals(COPY_OPTION)){
                    // Confirms the copy of sourcePath into the folder now shown; both are full
                    // paths ending in "/" until the request method trims them.
                    copyFilesRequest(sourcePath ,getPath());
                } else if (tvFileOperation.getText().toString().equals(MOVE_OPTION)){
                    moveFilesRequest(sourcePath, getPath());
                } else if(tvFileOperation.getText().toString().equals(CANCEL_OPTION)) {
                    llFileOperationView.setVisibility(View.GONE);
                    llRenameContainer.setVisibility(View.GONE);
                    llButtonsContainer.setVisibility(View.VISIBLE);
                    tvFileOperation.setText(SELECT_OPTION);
                    currentOperation = "";
                    hideKeyboard();
                    // Drops the selected entry's segment, but only when a tap was recorded and
                    // more than the root is left.
                    if(filePath.size()>1 && fileTappedWhileSelectOn){
                        filePath.remove(filePath.size()-1);
                    }
                    fileTappedWhileSelectOn = false;
                }
                break;

            case R.id.bt_copy:
                // currentOperation is cleared so taps in the target browser navigate instead of
                // select; the COPY label text is what the later confirm checks.
                currentOperation = "";
                sourcePath = getPath();
                // A new list replaces the old one, so the source survives only in sourcePath, and
                // browsing restarts at the root.
                filePath = new ArrayList();
                filePath.add("/");
                llFileOperationView.setVisibility(View.GONE);
                tvFileOperation.setVisibility(View.INVISIBLE);
                tvFileOperation.setText(COPY_OPTION);
                tvCancelOperation.setVisibility(View.VISIBLE);
                getFilesRequest(getPath(), REFRESH_TYPE);
                break;

            // Same flow as copy, with MOVE as the label text, so the confirm calls
            // moveFilesRequest.
            case R.id.bt_move:
                currentOperation = "";
                sourcePath = getPath();
                filePath = new ArrayList();
                filePath.add("/");
                llFileOperationView.setVisibility(View.GONE);
                tvFileOperation.setVisibility(View.INVISIBLE);
                tvFileOperation.setText(MOVE_OPTION);
                tvCancelOperation.setVisibility(View.VISIBLE);
                getFilesRequest(getPath(), REFRESH_TYPE);
                break;

            case R.id.bt_rename:
                llButtonsContainer.setVisibility(View.GONE);
                if(filePath.size() > 1) {
                    // Prefills the field with the selected segment minus its trailing slash, e.g.
                    // "a/" gives "a"; at the root nothing is prefilled.
                    String etValue = filePath.get(filePath.size()-1).substring(0,filePath.get(filePath.size()-1).length() - 1);
                    etRenameFile.setText(etValue);
                }
                llRenameContainer.setVisibility(View.VISIBLE);
                break;

            case R.id.bt_delete:
                // Positive deletes the selected entry's path; negative just dismisses the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // getPath is read when the button is pressed, not when the dialog
                                // was opened.
                                deleteFilesRequest(getPath());
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };

                adDeleteView = new AlertDialog.Builder(getBaseActivity());
                adDeleteView.setMessage(R.string.delete_message).setPositiveButton(R.string.yes_option, dialogClickListener)
                        .setNegativeButton(R.string.no_option, dialogClickListener).show();
                break;

            case R.id.bt_rename_action:
                // Built from every segment but the last plus the typed name, e.g. ["/", "docs/",
                // "a/"] and "b" give "/docs/b"; the new name carries no trailing slash.
                String newFilePath = addStringAtEndPath(etRenameFile.getText().toString());
                // Empty text acts as cancel: rename mode closes and the selected segment is
                // popped, unless only the root is left.
                if (etRenameFile.getText().toString().length() > 0) {
                    renameFilesRequest(getPath(), newFilePath);
                } else{
                    llFileOperationView.setVisibility(View.GONE);
                    llRenameContainer.setVisibility(View.GONE);
                    llButtonsContainer.setVisibility(View.VISIBLE);
                    tvFileOperation.setText(SELECT_OPTION);
                    currentOperation = "";
                    if(filePath.size()>1){
                        filePath.remove(filePath.size()-1);
                    }
                    hideKeyboard();
                }
                break;
        }
    }

    /**
     * True when the given operation makes list taps select an entry; the empty string gives false,
     * and a null argument would throw.
     */
    public boolean shouldEditFiles(String tvValue) {
        return tvValue.equals(SELECT_OPTION) || tvValue.equals(COPY_OPTION) || tvValue.equals(MOVE_OPTION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, so one adapter bound to onItemClick serves every view this instance
        // creates.
        fileBrowserAdapter = new FileBrowserAdapter(onItemClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The bound views are used right after this call, which relies on the base class having
        // inflated the layout and filled them.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        swipeRefreshLayout.setOnRefreshListener(this);
        rvFilesContent.setLayoutManager(new LinearLayoutManager(getBaseActivity().getApplicationContext(),
                LinearLayoutManager.VERTICAL, false));
        rvFilesContent.setAdapter(fileBrowserAdapter);
        // The spinner shows at once; the load that follows, here or in onResume, hides it on
        // success or error.
        circularProgressView.setVisibility(View.VISIBLE);
        // On recreation the root load is skipped. onResume reloads from the saved path instead. A
        // view made again for the same instance reloads the path it already has.
        if (savedInstanceState == null) {
            if (filePath.isEmpty()) {
                filePath.add("/");
            }
            getFilesRequest(getPath(), REFRESH_TYPE);
        }
        tvFileOperation.setOnClickListener(this);
        llFileOperationView.setVisibility(View.GONE);
        tvCancelOperation.setOnClickListener(this);
        tvCancelOperation.setVisibility(View.GONE);
        btCopy.setOnClickListener(this);
        btDelete.setOnClickListener(this);
        btRename.setOnClickListener(this);
        btRenameAction.setOnClickListener(this);
        btMove.setOnClickListener(this);
        // Kept for onResume, which restores the saved path from it.
        this.savedInstanceState = savedInstanceState;
        return view;
    }

    /**
     * Joins the segments in order, e.g. ["/", "docs/"] gives "/docs/"; an empty list gives the
     * empty string.
     */
    private String getPath(){
        StringBuilder path = new StringBuilder();
        for(int i=0; i < filePath.size(); i++){
            path.append(filePath.get(i));
        }
        return path.toString();
    }

    /**
     * Joins all segments but the last, then appends str, so str replaces the last segment; with
     * only the root, str replaces "/" itself, e.g. "b" gives "b".
     */
    private String addStringAtEndPath(String str){
        StringBuilder path = new StringBuilder();
        for(int i=0; i < filePath.size() - 1; i++){
            path.append(filePath.get(i));
        }
        path.append(str);
        return path.toString();
    }

    /**
     * Loads the listing of path. On success the adapter gets the depth from filePath at response
     * time, which navigation has already changed, plus the new files; a null body is handled like
     * an error.
     */
    private void getFilesRequest(String path, final int navigationType){
        circularProgressView.setVisibility(View.VISIBLE);
        GetFilesRequest getFilesRequest = new GetFilesRequest(path, new Response.Listener<FilesModel>() {
            @Override
            public void onResponse(FilesModel response) {
                // isAdded stops callbacks that arrive after the fragment has left its activity
                // from touching views or resources.
                if(isAdded()) {
                    if (response == null) {
                        onError(navigationType);
                    } else {
                        fileBrowserAdapter.setFolderCounter(filePath.size() - 1);
                        fileBrowserAdapter.addFiles(response.getFiles());
                        circularProgressView.setVisibility(View.GONE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isAdded()) {
                    onError(navigationType);
                }
            }
        });
        // Queued on a shared queue built from the application context, so the request can finish
        // after the fragment has gone; hence the isAdded checks.
        VolleyManager.getInstance(WelreTo.getAppContext()).addToRequestQueue(getFilesRequest);
    }

    /**
     * Shows an error and reverses the path change made before the request, so filePath again
     * matches the listing on screen.
     */
    private void onError(int navigationType) {
        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
        circularProgressView.setVisibility(View.GONE);
        if (navigationType == ADD_TYPE) {
            filePath.remove(filePath.size() - 1);
        } else if (navigationType == REMOVE_TYPE) {
            // lastFolder is cleared after restoring, so a second failure doesn't push it again.
            if (!TextUtils.isEmpty(lastFolder)) {
                filePath.add(lastFolder);
                lastFolder = "";
            }
        }
    }

    private void copyFilesRequest(String sourcePath, String destinationPath){
        circularProgressView.setVisibility(View.VISIBLE);

        // Strip the leading and trailing slash. The root "/" is sent as is.
        if(sourcePath.length() >= 2){
            // For example, "/docs/a/" has length 8; substring(1) gives "docs/a/", and cutting that
            // to length 6 gives "docs/a".
            sourcePath = sourcePath.substring(1).substring(0, sourcePath.length()-2);
        }
        if(destinationPath.length() >= 2){
            destinationPath = destinationPath.substring(1).substring(0, destinationPath.length()-2);
        }

        CopyFilesRequest copyFilesRequest = new CopyFilesRequest(sourcePath, destinationPath, new Response.Listener<ConfirmationResponse>() {
            @Override
            public void onResponse(ConfirmationResponse response) {
                if(isAdded()) {
                    // Status code 0 counts as success; any other code, or no body, shows the error
                    // and leaves the label on COPY so the user can retry.
                    if (response != null && response.getStatusCode() == 0) {
                        tvFileOperation.setText(SELECT_OPTION);
                        tvCancelOperation.setVisibility(View.GONE);
                        // Reloads the folder now shown so its listing reflects the copy.
                        getFilesRequest(getPath(), REFRESH_TYPE);
                        circularProgressView.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                        circularProgressView.setVisibility(View.GONE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    circularProgressView.setVisibility(View.GONE);
                }
            }
        });
        VolleyManager.getInstance(WelreTo.getAppContext()).addToRequestQueue(copyFilesRequest);
    }

    /**
     * Mirrors copyFilesRequest, differing only in the request type it sends.
     */
    private void moveFilesRequest(String sourcePath, String destinationPath){
        circularProgressView.setVisibility(View.VISIBLE);

        // Strip the leading and trailing slash. The root "/" is sent as is.
        if(sourcePath.length() >= 2){
            sourcePath = sourcePath.substring(1).substring(0, sourcePath.length()-2);
        }
        if(destinationPath.length() >= 2){
            destinationPath = destinationPath.substring(1).substring(0, destinationPath.length()-2);
        }

        MoveFilesRequest moveFilesRequest = new MoveFilesRequest(sourcePath, destinationPath, new Response.Listener<ConfirmationResponse>() {
            @Override
            public void onResponse(ConfirmationResponse response) {
                if(isAdded()) {
                    if (response != null && response.getStatusCode() == 0) {
                        tvFileOperation.setText(SELECT_OPTION);
                        tvCancelOperation.setVisibility(View.GONE);
                        getFilesRequest(getPath(), REFRESH_TYPE);
                        circularProgressView.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                        circularProgressView.setVisibility(View.GONE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    circularProgressView.setVisibility(View.GONE);
                }
            }
        });
        VolleyManager.getInstance(WelreTo.getAppContext()).addToRequestQueue(moveFilesRequest);
    }

    /**
     * Deletes the entry at sourcePath, the selected item's full path.
     */
    private void deleteFilesRequest(String sourcePath){
        circularProgressView.setVisibility(View.VISIBLE);

        String s = sourcePath;
        // Trimmed like the copy paths, e.g. "/docs/a/" becomes "docs/a"; the root, of length 1, is
        // sent unchanged.
        if(s.length() >= 2){
            s = sourcePath.substring(1).substring(0, sourcePath.length()-2);
        }

        DeleteFilesRequest deleteFilesRequest = new DeleteFilesRequest(s, new Response.Listener<ConfirmationResponse>() {
            @Override
            public void onResponse(ConfirmationResponse response) {
                if (isAdded()) {
                    if (response != null && response.getStatusCode() == 0) {
                        currentOperation = "";
                        tvFileOperation.setText(SELECT_OPTION);
                        tvCancelOperation.setVisibility(View.GONE);
                        llFileOperationView.setVisibility(View.GONE);
                        // The deleted entry's segment is popped so the reload lists its parent
                        // folder.
                        if (filePath.size() > 1) {
                            filePath.remove(filePath.size() - 1);
                        }
                        getFilesRequest(getPath(), REFRESH_TYPE);
                        circularProgressView.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                        circularProgressView.setVisibility(View.GONE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    circularProgressView.setVisibility(View.GONE);
                }
            }
        });
        VolleyManager.getInstance(WelreTo.getAppContext()).addToRequestQueue(deleteFilesRequest);
    }

    private void renameFilesRequest(String sourcePath, String newFile){
        circularProgressView.setVisibility(View.VISIBLE);

        String s = sourcePath;
        String targetFile = newFile;
        // Both are trimmed only together: the source loses its outer slashes and the target only
        // its leading one, e.g. "/docs/a/" and "/docs/b" become "docs/a" and "docs/b". If either
        // is too short, both go unchanged.
        if(sourcePath.length() >= 2 && targetFile.length() > 1){
            s = sourcePath.substring(1).substring(0, sourcePath.length()-2);
            targetFile = newFile.substring(1);
        }

        hideKeyboard();
        // The request takes the target name first and the source second.
        RenameFilesRequest renameFilesRequest = new RenameFilesRequest(targetFile, s, new Response.Listener<ConfirmationResponse>() {
            @Override
            public void onResponse(ConfirmationResponse response) {
                if(isAdded()) {
                    if (response != null && response.getStatusCode() == 0) {
                        currentOperation = "";
                        tvFileOperation.setText(SELECT_OPTION);
                        tvCancelOperation.setVisibility(View.GONE);
                        llFileOperationView.setVisibility(View.GONE);
                        llRenameContainer.setVisibility(View.GONE);
                        llButtonsContainer.setVisibility(View.VISIBLE);
                        // The old segment no longer names an entry, so it is popped and the parent
                        // folder reloaded.
                        if (filePath.size() > 1) {
                            filePath.remove(filePath.size() - 1);
                        }
                        getFilesRequest(getPath(), REFRESH_TYPE);
                        circularProgressView.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                        circularProgressView.setVisibility(View.GONE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    circularProgressView.setVisibility(View.GONE);
                }
            }
        });
        VolleyManager.getInstance(WelreTo.getAppContext()).addToRequestQueue(renameFilesRequest);
    }

    @Override
    public void onRefresh() {
        // Stops the swipe indicator at once; getFilesRequest then shows the progress bar again
        // until the load finishes.
        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
            circularProgressView.setVisibility(View.GONE);
        }
        getFilesRequest(getPath(), REFRESH_TYPE);
    }

    /**
     * Hides the soft keyboard for the rename field's window; if the service is unavailable,
     * nothing happens.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getBaseActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etRenameFile.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A restored bundle with a saved path replaces filePath and reloads that folder, once.
        if(savedInstanceState != null && savedInstanceState.getStringArrayList(FILE_PATH_TAG) != null) {
            filePath = savedInstanceState.getStringArrayList(FILE_PATH_TAG);
            savedInstanceState = null;
            getFilesRequest(getPath(), REFRESH_TYPE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the segment list, including a selected entry's segment if one is appended, for
        // onResume to restore.
        outState.putStringArrayList(FILE_PATH_TAG, filePath);
    }
}
