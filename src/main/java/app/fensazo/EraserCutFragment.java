/*
 * Provides the control panel for a cut-out brush: size and hardness seek bars, undo and redo
 * buttons, and a choice of eraser, redraw or zoom tool. The starting size and hardness travel in
 * the arguments bundle from newInstance, are read in onCreate, and are applied to the bars in
 * onCreateView. Slider moves and tool choices go to an EraserCutListener, and undo and redo clicks
 * go to an UndoRedoListener. The listener reports back through the UndoStateListener setters,
 * whose null guards make them do nothing before the view exists. While the view lives, a local
 * broadcast can swap which action the eraser and redraw buttons trigger.
 */
package app.fensazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.cut.ProgressListener;
import com.bramerel.collage.musically.grid.cut.UndoRedoListener;
import com.bramerel.collage.musically.grid.cut.UndoStateListener;

import light.crown.editor.R;

public class EraserCutFragment extends Fragment implements UndoStateListener, ProgressListener {
    SeekBar sizeSeekBar, hardnessSeekBar;
    View rootView;
    TextView hardnessCountText, sizeCountText;
    /**
     * Both stay 0 when the fragment was created without an arguments bundle.
     */
    int initialSize, initialHardness;
    UndoRedoListener historyListener;
    ImageView undoButton, redoButton;
    EraserCutListener listener;
    LinearLayout eraserLayout,redrawLayout, zoomLayout;
    ImageButton eraserButton,redrawButton, zoomButton;
    /**
     * Saved in onCreate so that registration and unregistration go through the
     * LocalBroadcastManager of the same activity.
     */
    private FragmentActivity context;
    private ToggleReceiver toggleReceiver;

    /**
     * Size and hardness go into the argument bundle under "size" and "hardness"; onCreate() reads
     * them back into the initial values.
     */
    public static EraserCutFragment newInstance(int size, int hardness) {
        EraserCutFragment fragment = new EraserCutFragment();

        Bundle args = new Bundle();
        args.putInt("size", size);
        args.putInt("hardness", hardness);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cut_eraser_fragment, container, false);

        getActivity();

        hardnessCountText = (TextView) rootView.findViewById(R.id.tvHardnessCount);
        sizeCountText = (TextView) rootView.findViewById(R.id.tvSizeCount);
        sizeSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_size_cut);
        hardnessSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_hardness_cut);

        // The progress values and labels are set before setupSeekBars attaches the change
        // listeners. So these initial values are not reported through onSizeChanged or
        // onHardnessChanged.
        sizeSeekBar.setProgress(initialSize);
        hardnessSeekBar.setProgress(initialHardness);
        sizeCountText.setText(String.valueOf(initialSize));
        hardnessCountText.setText(String.valueOf(initialHardness));

        undoButton = (ImageView) rootView.findViewById(R.id.btn_eraser_undo_cut);
        redoButton = (ImageView) rootView.findViewById(R.id.btn_eraser_redo_cut);
        eraserLayout = rootView.findViewById(R.id.layout_eraser);
        redrawLayout = rootView.findViewById(R.id.layout_redraw);
        zoomLayout = rootView.findViewById(R.id.layout_zoom);
        zoomButton = rootView.findViewById(R.id.btn_zoom_cut);
        eraserButton = rootView.findViewById(R.id.btn_eraser_cut);
        redrawButton = rootView.findViewById(R.id.btn_redraw_cut);

        // Eraser is the default tool. Selecting it goes through clearToolSelection, which calls
        // listener.setOperationEnabled(true), so setListener must run before onCreateView.
        selectEraser();
        // Undo and redo start disabled and only become usable once the listener calls
        // setUndoEnabled or setRedoEnabled.
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (historyListener != null) {
                    historyListener.onUndo();
                }
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (historyListener != null) {
                    historyListener.onRedo();
                }
            }
        });

        // setListener already attaches this fragment. Attaching again here, once the widgets
        // exist, means the listener's calls to setSize, setHardness and the enable setters pass
        // their null guards instead of being dropped.
        if (listener != null)
            listener.attachView(this);

        // The whole row and its button run the same action, so a tap on either selects the tool.
        eraserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEraserSelected();
                selectEraser();
            }
        });

        redrawLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRedrawSelected();
                selectRedraw();
            }
        });
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEraserSelected();
                selectEraser();
            }
        });
        redrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRedrawSelected();
                selectRedraw();
            }
        });

        // Zoom has no selection callback on the listener. It only switches editing off through
        // selectZoom.
        zoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectZoom();

            }
        });

        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectZoom();

            }
        });

        // Change listeners go on last, after the initial progress values are in place. The
        // receiver is registered here and unregistered in onDestroyView, so each created view gets
        // its own receiver.
        setupSeekBars();
        registerReceiver();
        return rootView;
    }

    private void setupSeekBars() {
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sizeCountText.setText(String.valueOf(progress));
                // Fires on every step, including programmatic ones from setHardness and setSize,
                // so those also reach the listener.
                listener.onSizeChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only fires when a touch drag ends, not for programmatic changes made through
                // setSize.
                listener.onSizeChangeEnded();
            }
        });


        hardnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hardnessCountText.setText(String.valueOf(progress));
                listener.onHardnessChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Like onSizeChangeEnded, this signals the end of a drag. onHardnessChanged may
                // already have fired many times during that drag.
                listener.onHardnessChangeEnded();
            }
        });

    }

    private void registerReceiver() {

        toggleReceiver = new ToggleReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("toggle-broadcastintent");
        // Uses the activity saved in onCreate(), so onCreate() must run before onCreateView.
        LocalBroadcastManager.getInstance(context).registerReceiver(toggleReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {

        LocalBroadcastManager.getInstance(context).unregisterReceiver(toggleReceiver);
        super.onDestroyView();
    }

    /**
     * Called by the listener through UndoStateListener. Before onCreateView the seek bar is null
     * and the value is ignored. Otherwise it triggers onHardnessChanged back to the listener.
     */
    @Override
    public void setHardness(int progress) {
        if (hardnessSeekBar != null) {
            hardnessSeekBar.setProgress(progress);
        }
    }

    /**
     * Registers the listener and immediately hands it this fragment as its UndoStateListener. The
     * argument therefore must not be null.
     */
    public void setListener(EraserCutListener eraserListener) {

        listener = eraserListener;
        listener.attachView(this);

    }

    public void setHistoryListener(UndoRedoListener historyListener) {
        this.historyListener = historyListener;
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        if (redoButton != null) {
            redoButton.setEnabled(enabled);
        }
    }

    @Override
    public void setSize(int size) {
        if (sizeSeekBar != null) {
            sizeSeekBar.setProgress(size);
        }

    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        if (undoButton != null) {
            undoButton.setEnabled(enabled);
        }

    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys match those written by newInstance. A missing key reads as 0.
        if (getArguments() != null) {
            initialSize = getArguments().getInt("size");
            initialHardness = getArguments().getInt("hardness");
        }

        context = getActivity();
    }

    public void selectEraser() {

        clearToolSelection();
        eraserButton.setSelected(true);

    }

    public void selectRedraw() {

        clearToolSelection();
        redrawButton.setSelected(true);

    }

    /**
     * Re-enables the listener's operation on every tool switch. selectZoom relies on calling this
     * first and then turning the operation off again.
     */
    public void clearToolSelection() {

        redrawButton.setSelected(false);
        eraserButton.setSelected(false);
        zoomButton.setSelected(false);
        listener.setOperationEnabled(true);

    }

    /**
     * The listener sees setOperationEnabled(true) and then false. Undo and redo are greyed out
     * here, and choosing eraser or redraw afterwards does not turn them back on; only a later
     * setter call from the listener does.
     */
    public void selectZoom() {

        clearToolSelection();
        zoomButton.setSelected(true);
        listener.setOperationEnabled(false);
        setUndoEnabled(false);
        setRedoEnabled(false);

    }


    class ToggleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("toggle-broadcastintent")) {

                // A broadcast without the extra counts as not toggled, which restores the normal
                // button actions.
                boolean isToggle = intent.getBooleanExtra("isToggle", false);
                setToggled(isToggle);

            }
        }
    }

    // When toggled, the eraser and redraw buttons swap their actions.
    public void setToggled(boolean isToggled) {
        // Only the two buttons are rebound. The eraserLayout and redrawLayout rows keep the
        // actions set in onCreateView whatever the toggle state.
        if (isToggled) {
            redrawButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEraserSelected();
                    selectEraser();
                }
            });
            eraserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRedrawSelected();
                    selectRedraw();
                }
            });
        } else {
            eraserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEraserSelected();
                    selectEraser();
                }
            });
            redrawButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRedrawSelected();
                    selectRedraw();
                }
            });
        }
    }

    /**
     * Callbacks from this panel. The change methods fire on every seek bar step, the ended methods
     * fire on touch release, and attachView passes the fragment so the listener can drive the
     * size, hardness and undo/redo setters.
     */
    public interface EraserCutListener {

        void onSizeChanged(int size);

        void onSizeChangeEnded();

        void onHardnessChanged(int hardness);

        void onHardnessChangeEnded();

        void attachView(UndoStateListener undoStateListener);

        void setOperationEnabled(boolean isOperationEnabled);

        void onEraserSelected();

        void onRedrawSelected();


    }

}
