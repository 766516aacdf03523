/*
 * Hosts an image cropper: onStart builds a CropView from the supplied bitmap and the display size,
 * centres it in the layout container, and wires eleven mode buttons plus ok, apply and cancel to
 * one shared listener. Every click goes through myClickHandler, which either maps a mode button to
 * a CropView mode and moves the highlight, or forwards to applyCrop or cancelCrop. Results leave
 * only through CropCallback, whose onCrop receives the four CropView edge positions.
 */
package app.drarotra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import light.crown.editor.R;

/**
 * Shows a CropView and eleven mode buttons, and reports results only through the CropCallback.
 * Both setBitmap and setCallback have to be called before onStart runs.
 */
public class DraroTraFragment extends Fragment {

    /**
     * One listener instance is shared by all fourteen buttons; it only forwards to myClickHandler,
     * which tells them apart by view id.
     */
    View.OnClickListener buttonClickListener = new CropButtonListener();
    Context context;
    CropCallback callback;
    Bitmap bitmap;
    CropView cropView;
    String imagePath;
    /**
     * Stays false until onStart has built cropView and wired the buttons, so applyCrop never reads
     * a missing view.
     */
    boolean cropEnabled = false;
    /**
     * Index i holds the button for CropView mode i, so the array order must match the ids button1
     * to button11.
     */
    Button[] buttons;

    /**
     * This does nothing until onStart has set cropEnabled. cancel() below calls the callback
     * without that check.
     */
    private void cancelCrop(){
        if(cropEnabled) {
            callback.onCancel();
        }
    }

    /**
     * Sends the CropView edges in left, top, right, bottom order, and only after onStart has built
     * the view.
     */
    private void applyCrop(){
        if(cropEnabled) {
            callback.onCrop(cropView.getLeftPos(), cropView.getTopPos(), cropView.getRightPos(), cropView.getBottomPos());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // imagePath is reset on every start, so CropView always receives a null path alongside the
        // bitmap.
        imagePath = null;
        cropEnabled = true;
        // Each start builds a new CropView from the display size in pixels and the bitmap given to
        // setBitmap.
        cropView = new CropView(context, imagePath,
                getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels
                , bitmap, 1);
        RelativeLayout cropArea = (RelativeLayout) getView().findViewById(R.id.crop_view_container);
        // WRAP_CONTENT plus both centre rules place the view in the middle of the container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        cropArea.addView(cropView, params);
        //Setting Buttons
        buttons = new Button[11];
        buttons[0] = (Button) getView().findViewById(R.id.button1);
        buttons[1] = (Button) getView().findViewById(R.id.button2);
        buttons[2] = (Button) getView().findViewById(R.id.button3);
        buttons[3] = (Button) getView().findViewById(R.id.button4);
        buttons[4] = (Button) getView().findViewById(R.id.button5);
        buttons[5] = (Button) getView().findViewById(R.id.button6);
        buttons[6] = (Button) getView().findViewById(R.id.button7);
        buttons[7] = (Button) getView().findViewById(R.id.button8);
        buttons[8] = (Button) getView().findViewById(R.id.button9);
        buttons[9] = (Button) getView().findViewById(R.id.button10);
        buttons[10] = (Button) getView().findViewById(R.id.button11);
        for (Button b : buttons) {
            b.setOnClickListener(buttonClickListener);
        }
        getView().findViewById(R.id.button_ok).setOnClickListener(buttonClickListener);
        getView().findViewById(R.id.button_apply_action).setOnClickListener(buttonClickListener);
        getView().findViewById(R.id.button_cancel_action).setOnClickListener(buttonClickListener);

        // Starting in mode 0 with the first button highlighted keeps the buttons and the view in
        // agreement.
        highlightButton(0);
        cropView.setMode(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A retained instance keeps bitmap and callback across configuration changes, which
        // matters because they are set by method calls rather than fragment arguments.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_crop_editor, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity kept here is the context onStart hands to CropView.
        context = getActivity();
        getActivity();
    }

    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    public void setCallback(CropCallback callback){
        this.callback = callback;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void cancel(){
        callback.onCancel();
    }

    /**
     * Resets every button to the plain border and dimmed text, then marks button i; i must be 0 to
     * 10, and buttons is filled only by onStart.
     */
    void highlightButton(int i) {
        for (int j = 0; j < buttons.length; j++) {
            buttons[j].setBackgroundResource(R.drawable.crop_border);
            buttons[j].setTextColor(ContextCompat.getColor(getActivity(), R.color.black_50));
        }
        buttons[i].setBackgroundResource(R.drawable.crop_border_selected);
        buttons[i].setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
    }

    /**
     * Button k maps to mode k-1, so button3 sets mode 2 and highlights buttons[2]. Ok and apply
     * both crop, and any other id is ignored.
     */
    public void myClickHandler(View view) {
        int viewId = view.getId();
        if (viewId == R.id.button1) {
            cropView.setMode(0);
            highlightButton(0);
        } else if (viewId == R.id.button2) {
            cropView.setMode(1);
            highlightButton(1);
        } else if (viewId == R.id.button3) {
            cropView.setMode(2);
            highlightButton(2);
        } else if (viewId == R.id.button4) {
            cropView.setMode(3);
            highlightButton(3);
        } else if (viewId == R.id.button5) {
            cropView.setMode(4);
            highlightButton(4);
        } else if (viewId == R.id.button6) {
            cropView.setMode(5);
            highlightButton(5);
        } else if (viewId == R.id.button7) {
            cropView.setMode(6);
            highlightButton(6);
        } else if (viewId == R.id.button8) {
            cropView.setMode(7);
            highlightButton(7);
        } else if (viewId == R.id.button9) {
            cropView.setMode(8);
            highlightButton(8);
        } else if (viewId == R.id.button10) {
            cropView.setMode(9);
            highlightButton(9);
        } else if (viewId == R.id.button11) {
            cropView.setMode(10);
            highlightButton(10);
        }
        else if (viewId == R.id.button_ok || viewId == R.id.button_apply_action) {applyCrop();}
        else if (viewId == R.id.button_cancel_action) {cancelCrop();}
    }

    /**
     * The host supplies this through setCallback; the click handler reaches it only through
     * applyCrop and cancelCrop.
     */
    public interface CropCallback {
        void onCancel();
        void onCrop(int left, int top, int right, int bottom);
    }

    class CropButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            myClickHandler(view);
        }
    }
}
