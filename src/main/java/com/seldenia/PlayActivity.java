/*
 * Lists recorded files from either a local save folder or a camera reached over HTTP at
 * Constants.DEVICE_IP, and lets the user open, delete or download them. The checked radio button
 * is copied into sourceId, which every action reads to choose between file operations and HTTP
 * requests. onResume and the source listener probe for the camera on a worker thread, then post
 * back to refreshFileList, which builds the listing off the main thread and posts it into files
 * and the adapter. Network and file work runs on plain threads, and the UI changes they cause go
 * through handler, including toasts and progress. Delete and download loops pair an index into
 * files with adapter.isChecked, so both must hold the same names in the same order.
 */
package com.seldenia;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.meltaRel.Beans.Constants;
import com.meltaRel.confusion.MUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends BaseActivity
{
    /**
     * Source selector; its listener keeps sourceId in step with the checked button.
     */
    private RadioGroup sourceGroup;
    ListView listView;
    PlaybackAdapter adapter;
    /**
     * Names shown in the list, kept in adapter order; written only in blocks posted to handler,
     * while the delete and download loops read it by index.
     */
    ArrayList<String> files = new ArrayList<String>();
    /**
     * Created with the activity, so posted runnables run on the main thread; this is how worker
     * threads reach views and toasts.
     */
    Handler handler = new Handler();
    Context context;

    /**
     * isWifiCamFound is written by probe threads; isVgaMode is set only by readDeviceInfo.
     * Together they decide whether the remote source button can be enabled.
     */
    boolean isVgaMode = false, isWifiCamFound = false;
    /**
     * Compared against radioButtonLocal; any other value is treated as the remote source by the
     * delete and open paths.
     */
    int sourceId;

    /**
     * Posts to handler, so it can be called from worker threads. When visibility is false, max and
     * progress are ignored and the bar is removed from layout; onDelete with three checked files
     * calls (0,3,true), then (n,3,true) after each success, then (n,3,false).
     */
    void showProgress(final int progress, final int max, final boolean visibility){
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressBar pb = (ProgressBar) PlayActivity.this.findViewById(R.id.progressBar);
                pb.setVisibility(visibility ? View.VISIBLE : View.GONE);
                if(visibility){
                    pb.setMax(max);
                    pb.setProgress(progress);
                }
            }
        });
    }

    /**
     * Both paths are made canonical so ".." segments and links are resolved before comparing.
     * Requiring the separator after base means the target must be strictly below it: "a/../../x"
     * resolves outside and gives false, and "" resolves to base itself and also gives false. An
     * IOException while resolving also gives false.
     */
    private boolean isInsidePublicDir(String dirType, String name) {
        try {
            File base = Environment.getExternalStoragePublicDirectory(dirType).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Broadcasts the path so the media store rescans it, dropping entries for files that no longer
     * exist.
     */
    public void notifyMediaScanner(Context context, String file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(file));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Runs on its own thread. A local delete uses a single File.delete, so a non-empty directory
     * fails; on success the name is removed from both files and the adapter on the main thread.
     */
    public void deleteSingleFile(final String file){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                if(sourceId == R.id.radioButtonLocal){
                    String filename = MUtils.getLocalSaveFolder() + file;
                    ok = new File(filename).delete();
                }
                else {
                    String url = "http://" + Constants.DEVICE_IP + "/delete//mnt/rec_folder/" + file;
                    String result = MUtils.get(url);
                    // Any non-empty response body counts as success; the body itself is not
                    // checked.
                    ok = result.length() > 0;
                }

                if(ok)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            files.remove(file);
                            adapter.removeItem(file);
                        }
                    });
                    showShortToast("Deleted");
                }
                else
                {
                    showLongToast("Failed deleting file: "+ file);
                }
            }
        }).start();
    }

    /**
     * Returns true only if the top-level path itself was deleted; results for children are
     * ignored. A path that is neither a file nor a directory, such as a missing one, returns
     * false.
     */
    public boolean deleteRecursively(File file){
        boolean isSuccess = false;

        if (file.isFile())
            isSuccess = file.delete();

        else if (file.isDirectory()) {
            File[] fileList = file.listFiles();

            if (fileList == null || fileList.length == 0) {
                isSuccess = file.delete();
            } else {
                // Children go first because File.delete fails on a non-empty directory; one child
                // that cannot be removed makes the final delete, and so the result, fail.
                for (int i = 0; i < fileList.length; i++)
                    deleteRecursively(fileList[i]);
                isSuccess = file.delete();
            }
        }
        return isSuccess;
    }

    /**
     * Download is enabled only for the remote source. The remote button needs both a found camera
     * and non-VGA mode, which overrides the plainer setEnabled done in onResume.
     */
    void updateButtons()
    {
        boolean enableWifi = sourceId == R.id.radioButtonRemote;

        findViewById(R.id.imageButtonDownload).setEnabled(enableWifi);
        findViewById(R.id.radioButtonRemote).setEnabled(isWifiCamFound && !isVgaMode);
    }

    /**
     * Starts with the camera link URL and swaps it for a file URI when the local source is
     * selected. Extensions are matched case-sensitively and without a dot, so "clip.MP4" falls
     * through to the image branches.
     */
    public void openFile(String file){
        String url = "http://" + Constants.DEVICE_IP + "/link//mnt/rec_folder/" + file;
        Uri videoUri = Uri.parse(url);
        String localfolder = MUtils.getLocalSaveFolder();

        if (sourceId == R.id.radioButtonLocal){
            url = localfolder + file;
            videoUri = Uri.fromFile(new File(url));
        }

        if (file.endsWith("avi")){
            Intent playIntent = new Intent();
            playIntent.setAction(Intent.ACTION_VIEW);
            playIntent.setDataAndType(videoUri,"video/avi");
            try{
                startActivity(playIntent);
            }catch(ActivityNotFoundException ex){
                showShortToast("No Video Player!");
            }
        }
        else if (file.endsWith("mp4")){
            Intent playIntent = new Intent();
            playIntent.setAction(Intent.ACTION_VIEW);
            playIntent.setDataAndType(videoUri,"video/mp4");
            try{
                startActivity(playIntent);
            }catch(ActivityNotFoundException ex){
                showShortToast("No Video Player!");
            }
        }
        else if(sourceId == R.id.radioButtonLocal){
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(videoUri, "image/*");
                startActivity(intent);
            }
            catch(Exception e){
                Toast.makeText(getApplicationContext(), "手机中没有图库", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }else{
            // Reached only for the remote source, so "source" is always 1 here and "url" is the
            // camera link URL.
            Intent i = new Intent(this, SingleImageViewActivity.class);
            Bundle data = new Bundle();
            data.putString("url", url);
            data.putInt("source", sourceId == R.id.radioButtonLocal ? 0 : 1);
            i.putExtras(data);
            startActivity(i);
        }
    }

    /**
     * Blocking HTTP call, used only from the onResume worker thread. The reply must be JSON with
     * an "RTSP" entry; VGA mode means that value equals "VGA_MJ". On a parse error or a missing
     * key, isVgaMode keeps its previous value.
     */
    public void readDeviceInfo() {
        String details = MUtils.get("http://" + Constants.DEVICE_IP + ":80/SkyEye/DeviceName.ncgi");
        try {
            JSONObject json = new JSONObject(details);
            isVgaMode = json.get("RTSP").toString().equals("VGA_MJ");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses Toast directly, so it must be called on the main thread. The name must resolve below
     * the public directory named by Constants.LOCAL_DATA_FOLDER before anything is queued.
     */
    public void downloadFile(String file){
        String url = "http://" + Constants.DEVICE_IP + "/link//mnt/rec_folder/"+file;
        String localFolder = MUtils.getLocalSaveFolder();
        if (localFolder == null){
            showLongToast("Failed creating local folder!");
            return;
        }
        if (!isInsidePublicDir(Constants.LOCAL_DATA_FOLDER, file)) {
            showLongToast("Failed downloading file: " + file);
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Downloading " + file);
        request.setTitle(getString(R.string.app_name));
        // Lets the finished file be indexed by the media scanner without a separate broadcast.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationUri(Uri.fromFile(new File(localFolder, file)));
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(this, "Downloading " + file, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the list at once so stale rows are not shown while the new listing loads on a worker
     * thread.
     */
    public void refreshFileList()
    {
        files.clear();
        adapter.clear();

        // Falls back to local when remote is chosen without a camera. setChecked changes the
        // group's selection, so its listener also runs and starts its own probe and refresh.
        if(sourceId == R.id.radioButtonRemote && !isWifiCamFound ){
            Toast.makeText(this, getResources().getString(R.string.please_connect), Toast.LENGTH_LONG).show();
            sourceId = R.id.radioButtonLocal;
            ((RadioButton) findViewById(R.id.radioButtonLocal)).setChecked(true);
         }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // This default yields an empty list after blank entries are filtered out, which
                // covers both a missing local folder and an unreadable one.
                String[] entries = {""};
                if(sourceId == R.id.radioButtonLocal){
                    String localfolder = MUtils.getLocalSaveFolder();
                    if (localfolder != null) {

                        // list() can return null for a folder that cannot be read; the default then
                        // stays.
                        String[] names = new File(localfolder).list();
                        if (names != null) {
                            entries = names;
                        }
                        Log.w("list","local_folder="+localfolder);
                        Log.v("list", entries.toString());
                    } else {
                        showLongToast(context.getString(R.string.error));
                        Log.v("list","error...");
                    }
                }
                else{
                    // Expects one name per line. "a.mp4\n\nb.jpg\n" splits into "a.mp4", "" and
                    // "b.jpg" (split drops trailing empties), and the loop below keeps the two
                    // names.
                    entries = MUtils.get("http://" + Constants.DEVICE_IP + "/SkyEye/param.cgi?action=list&group=file").split("\n");
                }

                final ArrayList<String> found = new ArrayList<String>();
                for (int i = 0; i < entries.length; i++){
                    if (entries[i].length() > 0)
                        found.add(entries[i]);
                }
                // The listing is collected on the worker thread; files and the adapter are only
                // changed inside this posted block, which replaces what an earlier refresh put there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        files.clear();
                        files.addAll(found);
                        adapter.clear();
                        if(files.size()>0){
                            PlayActivity.this.findViewById(R.id.textViewEmpty).setVisibility(View.GONE);
                            adapter.addAll(files);
                        }
                        else
                            PlayActivity.this.findViewById(R.id.textViewEmpty).setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * Uses the context field set in onCreate and posts to handler, so worker threads can call it.
     */
    protected void showLongToast(final String msg)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void showShortToast(final String msg)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Closes the screen.
     */
    public void onBack(View v){
        finish();
    }

    /**
     * context is assigned first because the toast helpers read it. No listing is loaded here;
     * onResume runs after onCreate and performs the first refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.playback_activity);
        adapter = new PlaybackAdapter(this, android.R.layout.simple_list_item_1);
        listView = (ListView)findViewById(R.id.listView);
        if(listView != null) listView.setAdapter(adapter);

        sourceGroup = (RadioGroup)findViewById(R.id.radioSource);
        // Each change of source re-probes the camera off the main thread before refreshing, so the
        // remote fallback in refreshFileList sees a current isWifiCamFound.
        sourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                sourceId = checkedId;
                updateButtons();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        isWifiCamFound = MUtils.findWifiCam();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshFileList();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Buttons and the list are disabled while the worker runs so that checks and indices stay
     * fixed. Deleted names are collected and removed only after the loop, which keeps index i
     * matching adapter row i for the whole pass.
     */
    public void onDelete(View view){
        final int checkedCount = adapter.getCheckedCount();
        if(checkedCount != 0){
            findViewById(R.id.imageButtonSelectAll).setEnabled(false);
            findViewById(R.id.imageButtonDelete).setEnabled(false);
            findViewById(R.id.imageButtonDownload).setEnabled(false);
            listView.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int deleteCount = 0, failCount = 0;
                    if(checkedCount > 0) showProgress(0, checkedCount, true);
                    final ArrayList<String> deletedFiles = new ArrayList<>();
                    for(int i=0; i< files.size(); i++){
                        if(adapter.isChecked(i)) {
                            String filename = files.get(i);
                            boolean ok = false;
                            if(sourceId == R.id.radioButtonLocal){
                                String fname = MUtils.getLocalSaveFolder() + filename;
                                File f = new File(fname);
                                ok = deleteRecursively(f);
                                // Sent whether or not the delete succeeded.
                                notifyMediaScanner(getApplication(), fname);
                            }
                            else {
                                String url = "http://" + Constants.DEVICE_IP + "/delete//mnt/rec_folder/" + filename;
                                String result = MUtils.get(url);
                                ok = result.length() > 0;
                            }

                            if(ok){
                                deletedFiles.add(filename);
                                deleteCount++;
                                showProgress(deleteCount, checkedCount, true);
                            }
                            else
                                failCount++;
                        }
                    }
                    showProgress(deleteCount, checkedCount, false);
                    // Rebuilds the adapter from the trimmed files list. Download is re-enabled
                    // only for the remote source, matching updateButtons.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            files.removeAll(deletedFiles);
                            adapter.clear();
                            adapter.addAll(files);
                            findViewById(R.id.imageButtonSelectAll).setEnabled(true);
                            findViewById(R.id.imageButtonDelete).setEnabled(true);
                            if (sourceId==R.id.radioButtonRemote) {
                                findViewById(R.id.imageButtonDownload).setEnabled(true);
                            }
                            listView.setEnabled(true);
                            if (files.size() == 0)
                                findViewById(R.id.textViewEmpty).setVisibility(View.VISIBLE);
                        }
                    });

                    // Any single failure replaces the success message with the generic error;
                    // otherwise the count is shown, for example "3  " followed by the delete_ok
                    // string.
                    if(failCount > 0)
                        showLongToast(getString(R.string.error));
                    else
                        showLongToast(deleteCount +"  "+ getResources().getString(R.string.delete_ok));
                }
            }).start();
        }
    }

    /**
     * Runs on the main thread and only queues requests, so DownloadManager does the transfers.
     * Checked names that fail the directory check are skipped silently and left out of
     * numDownloads.
     */
    public void onDownload(View view){
        String localFolder = MUtils.getLocalSaveFolder();
        if (localFolder != null) {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            int numDownloads = 0;

            for(int i=0; i<files.size(); i++)
            {
                if(adapter.isChecked(i)) {
                    String file = files.get(i);
                    if (!isInsidePublicDir(Constants.LOCAL_DATA_FOLDER, file)) {
                        continue;
                    }
                    String url = "http://" + Constants.DEVICE_IP + "/link//mnt/rec_folder/" + file;
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setDescription(getString(R.string.downloading) + " " + file);
                    request.setTitle(getString(R.string.app_name));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationUri(Uri.fromFile(new File(localFolder, file)));
                    dm.enqueue(request);
                    numDownloads++;
                }
            }
            Toast.makeText(this, getString(R.string.downloading)+" "+numDownloads+" "+getString(R.string.numfiles), Toast.LENGTH_LONG).show();
        } else {
            showLongToast(getString(R.string.fail_create_data_folder));
        }
    }

    /**
     * Re-probes the camera every time the screen comes back. Device info is read only when a
     * camera is found, so isVgaMode otherwise keeps its last value.
     */
    @Override
    protected void onResume() {
        super.onResume();

        new Thread(new Runnable() {
            @Override
            public void run() {
                isWifiCamFound = MUtils.findWifiCam();
                if(isWifiCamFound)
                {
                    readDeviceInfo();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.radioButtonRemote).setEnabled(isWifiCamFound);
                        // sourceId is re-read from the group here, before updateButtons and
                        // refreshFileList use it.
                        sourceId = sourceGroup.getCheckedRadioButtonId();
                        updateButtons();
                        refreshFileList();
                    }
                });
            }
        }).start();
    }

    /**
     * The select-all control is read as a CheckBox. Its checked state is copied to every row, and
     * notifyDataSetChanged redraws the rows so the checks appear.
     */
    public void onSelectAll(View view){
        CheckBox checkBox = (CheckBox) findViewById(R.id.imageButtonSelectAll);
        adapter.setAllChecked(checkBox.isChecked());
        adapter.notifyDataSetChanged();
    }
}
