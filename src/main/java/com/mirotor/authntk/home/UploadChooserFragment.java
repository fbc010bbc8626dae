package com.mirotor.authntk.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirotor.authntk.R;
import com.mirotor.authntk.utils.AsyncUtils;
import com.mirotor.authntk.utils.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows the user to choose an existing video from their device to upload.
 */
public class UploadChooserFragment extends Fragment {

    private static final String LOG_TAG = UploadChooserFragment.class.getSimpleName();

    private static final String VIDEO_WIDTH_KEY = "videoWidth";

    private static final String VIDEO_HEIGHT_KEY = "videoHeight";

    private File selectedFile = null;

    /* Map of views to the async tasks being used to load their corresponding thumbnails */
    private Map<View, AsyncTask> loadingMap = null;

    public UploadChooserFragment() {
        // No-op Constructor
    }

    /**
     * Width and height travel in the arguments bundle, so they survive fragment recreation; they
     * are read back and passed to MediaUtils.getAllVideoFiles on a background thread.
     */
    public static UploadChooserFragment create(Context context, int width, int height) {
        Bundle bundle = new Bundle();

        bundle.putInt(VIDEO_WIDTH_KEY, width);
        bundle.putInt(VIDEO_HEIGHT_KEY, height);

        return (UploadChooserFragment) Fragment.instantiate(context, UploadChooserFragment.class.getName(), bundle);
    }

    /**
     * Factory method for creating this fragment.
     * @param context
     */
    public static UploadChooserFragment create(Context context) {
        // Passes 0 for both width and height.
        return create(context, 0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upload_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.upload_chooser_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        AsyncUtils.performAsyncTask(new AsyncUtils.OnBackground() {
            @Override
            public Object trigger(AsyncTask task) {
                // Runs off the main thread. The arguments are read here, so they must already be
                // set, which create() guarantees.
                return MediaUtils.getAllVideoFiles(getArguments().getInt(VIDEO_WIDTH_KEY), getArguments().getInt(VIDEO_HEIGHT_KEY));
            }
        }, new AsyncUtils.OnCompletion() {
            @Override
            public void trigger(AsyncTask task, Object result) {
                // The result is whatever getAllVideoFiles returned. It may be null, which
                // setupGrid handles like an empty list.
                setupGrid((List<File>)result);
            }
        });
    }

    /**
     * Sets up the grid view to display the list of video files on the user's device and
     * add click listeners to the "select" button.
     *
     * @param videoFiles all of the video files available on the user's device
     */
    private void setupGrid(final List<File> videoFiles) {
        // The load finishes some time after onViewCreated. By then the view may be gone, and every
        // getView() call below would be null.
        if(getView() == null) {
            // Need to break here since this block is delayed and user may have navigated away
            return;
        }

        // Null and empty lists get the same "no videos" layout. The select button stays without a
        // click listener in this branch.
        if(videoFiles == null || videoFiles.size() == 0) {
            // Configure layout for special error case of no files found
            getView().findViewById(R.id.upload_chooser_select).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.upload_videos_text).setVisibility(View.VISIBLE);

            ((TextView)getView().findViewById(R.id.upload_videos_text)).setText("No videos found!");

        } else {
            getView().findViewById(R.id.upload_chooser_select).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.upload_videos_text).setVisibility(View.GONE);

            GridView uploadGrid = (GridView)getView().findViewById(R.id.upload_grid);
            // Single choice gives chooseSelected one checked position, or INVALID_POSITION when
            // nothing is checked.
            uploadGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            uploadGrid.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return videoFiles.size();
                }

                @Override
                public Object getItem(int i) {
                    return videoFiles.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                @Override
                public View getView(int i, View convertView, ViewGroup viewGroup) {
                    // Keyed by row view, so each recycled row holds only the thumbnail load
                    // started for the position it last showed.
                    if(loadingMap == null) loadingMap = new HashMap<>();

                    if(convertView == null) {
                        convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.griditem_upload_choice, viewGroup, false);
                    } else {
                        // Recycling this view, so check if previous thumbnail still loading & cancel it if so
                        AsyncTask task = loadingMap.get(convertView);
                        // A recycled row still has the load for its previous file registered.
                        // Cancelling it stops work for a file this row no longer shows.
                        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
                    }

                    final File file = (File)getItem(i);

                    // Create date string with chosen format and set text
                    SimpleDateFormat dateOnly = new SimpleDateFormat("MMM dd, yyyy");
                    // "hh" is the 12-hour clock and "aa" the AM/PM marker, giving for example
                    // "03:07 PM" in the default locale.
                    SimpleDateFormat timeOnly = new SimpleDateFormat("hh:mm aa");

                    Date fileLastModified = new Date(file.lastModified());

                    ((TextView)convertView.findViewById(R.id.upload_choice_date)).setText(dateOnly.format(fileLastModified));
                    ((TextView)convertView.findViewById(R.id.upload_choice_time)).setText(timeOnly.format(fileLastModified));

                    // Get the first frame of the video file and set it as the thumbnail layer
                    final ImageView imageView = (ImageView)convertView.findViewById(R.id.upload_choice_thumb);

                    // Without this, a recycled row shows the previous file's frame until the new
                    // load finishes.
                    imageView.setImageBitmap(null); // Clear old thumbnail first

                    // Run loading in separate thread using AsyncTask
                    AsyncTask task = AsyncUtils.performAsyncTask(new AsyncUtils.OnBackground() {
                        @Override
                        public Object trigger(AsyncTask task) {
                            return ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                        }
                    }, new AsyncUtils.OnCompletion() {
                        @Override
                        public void trigger(AsyncTask task, Object result) {
                            // createVideoThumbnail yields null when no frame can be extracted. The
                            // row then stays blank.
                            if(result != null) {
                                imageView.setImageBitmap((Bitmap)result);
                            }
                        }
                    });

                    // Replaces any earlier entry for this row view, so the map never holds more
                    // entries than there are row views.
                    loadingMap.put(convertView, task);

                    return convertView;
                }
            });

            getView().findViewById(R.id.upload_chooser_select).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseSelected();
                }
            });
        }
    }

    /**
     * Called when user taps "select" to indicate they want to go with the currently checked
     * file.
     */
    private void chooseSelected() {
        GridView uploadGrid = (GridView)getView().findViewById(R.id.upload_grid);
        // No checked item means the tap does nothing.
        if(uploadGrid == null || uploadGrid.getCheckedItemPosition() == AdapterView.INVALID_POSITION) return;

        // This local shadows the field of the same name, and the field is not assigned here.
        File selectedFile = (File)uploadGrid.getAdapter().getItem(uploadGrid.getCheckedItemPosition());

        Fragment parent = getParentFragment();
        // Only a HomeFragment parent receives the choice. Under any other parent the tap has no
        // effect.
        if(parent instanceof HomeFragment) {
            ((HomeFragment)parent).chooseVideoFromChooser(selectedFile);
        }
    }

    private void cancel() {
        Fragment parent = getParentFragment();
        if(parent instanceof HomeFragment) {
            ((HomeFragment)parent).cancelChooser();
        }
    }

}
