/*
 * Shows a blur-strength seek bar with a text label that mirrors its value. Both start at 10. Every
 * progress change updates the label and passes the value to the BlurListener given through
 * setListener. That listener has to be set before the bar can move, because the change callback
 * calls it without a null check.
 */
package app.fensazo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import light.crown.editor.R;

public class BlurCutFragment extends Fragment {

    public interface BlurListener {
        void onBlurChanged(int blur);
    }

    /**
     * Created in onCreateView; until then this field and countText are null.
     */
    SeekBar blurSeekBar;
    BlurListener listener;

    TextView countText;

    View rootView;

    public void onProgress(int progress) {

    }

    public void setListener(BlurListener blurListener) {

        listener = blurListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cut_blur_fragment, container, false);
        blurSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_blur_cut);
        countText = (TextView) rootView.findViewById(R.id.tvBlurCount);

        // The bar is set to 10 before the change listener is attached below, so this starting
        // value reaches only the label and is never sent to the BlurListener.
        countText.setText(String.valueOf(10));
        blurSeekBar.setProgress(10);

        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                countText.setText(String.valueOf(progress));
                // seekBar.getProgress() equals the progress argument here, so the listener gets
                // the same number the label shows.
                listener.onBlurChanged(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return rootView;
    }
}
