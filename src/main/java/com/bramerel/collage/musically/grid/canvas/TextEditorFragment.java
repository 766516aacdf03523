/*
 * Lets the user edit one text item and send the result back through a listener. onCreateView
 * copies the TextItem passed in the "text_data" argument into textData, or builds a centred
 * "Preview Text" item when none is given, and shows the copy's text, color, alphas, font,
 * alignment and background in the CustomEditText. From then on every grid click, seek bar move and
 * typed change writes into textData and repaints the field. Toolbar buttons swap which panel is
 * visible and hide or show the soft keyboard. OK hands textData to the listener, so setListener
 * must be called before the user confirms.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import light.crown.editor.R;

public class TextEditorFragment extends android.support.v4.app.Fragment {

	/**
	 * Receives the edited working copy when OK is pressed and the text is neither the placeholder
	 * nor empty.
	 */
	public interface TextConfirmListener {
		void onTextConfirmed(TextItem textItem);
	}

	/**
	 * Working copy that every handler edits; it is filled by copyFrom into a new TextItem, not by
	 * keeping the argument's item.
	 */
	TextItem textData;

	CustomEditText editText;
	Activity activity;
	TextConfirmListener listener;
	TypefaceAdapter fontAdapter;

	GridView fontGrid;
	GridView backgroundColorGrid;
	GridView colorGrid;

	View colorContainer;
	View backgroundColorContainer;

	/**
	 * Tab numbers double as indices into toolbarButtons (keyboard 0, font 1, color 2, background
	 * 3), so highlightToolbarButton can index the array with them directly.
	 */
	int backgroundTab = 3;
	int colorTab = 2;
	int fontTab = 1;
	int keyboardTab = 0;

	ImageView keyboardButton;
	ImageView fontButton;
	ImageView colorButton;
	ImageView bgColorButton;
	ImageView alignButton;
	ImageView okButton;
	/**
	 * 0 left, 1 centre, 2 right; applyAlignment stores the reduced value, so after each align tap
	 * it stays within 0..2.
	 */
	int alignment = 0;

	View.OnClickListener clickListener = new ToolbarClickListener();
	SeekBar.OnSeekBarChangeListener seekBarListener = new TextSeekBarListener();

	/**
	 * Only the four tab buttons are listed, so the align and OK buttons are never given the
	 * highlight background.
	 */
	View[] toolbarButtons = new View[4];

	@Override
	public void onDestroy() {
		// Clears each typeface slot and then drops the list, so the adapter keeps no loaded
		// typefaces after destruction.
		if (this.fontAdapter != null && this.fontAdapter.typefaces != null) {
			int size = this.fontAdapter.typefaces.size();
			for (int i = 0; i < size; i++) {
				this.fontAdapter.typefaces.set(i, null);
			}
			this.fontAdapter.typefaces = null;
		}
		super.onDestroy();
	}

	public void onDetach() {
		super.onDetach();
	}

	public void onResume() {
		super.onResume();
		this.editText.requestFocus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_canvas_textiew, container, false);
		activity = getActivity();

		SeekBar opacityText = (SeekBar) rootView.findViewById(R.id.seekbar_text_color_opacity);
		opacityText.setOnSeekBarChangeListener(seekBarListener);

		SeekBar opacityBackground = (SeekBar) rootView.findViewById(R.id.seekbar_text_background_color_opacity);
		opacityBackground.setOnSeekBarChangeListener(seekBarListener);


		// Toolbar
		keyboardButton = (ImageView) rootView.findViewById(R.id.text_lib_keyboard);
		fontButton = (ImageView) rootView.findViewById(R.id.text_lib_font);
		colorButton = (ImageView) rootView.findViewById(R.id.text_lib_color);
		bgColorButton = (ImageView) rootView.findViewById(R.id.text_lib_bg_color);
		alignButton = (ImageView) rootView.findViewById(R.id.text_lib_align);
		okButton = (ImageView) rootView.findViewById(R.id.text_lib_ok);


		toolbarButtons[0] = keyboardButton;
		toolbarButtons[1] = fontButton;
		toolbarButtons[2] = colorButton;
		toolbarButtons[3] = bgColorButton;

		keyboardButton.setOnClickListener(clickListener);
		fontButton.setOnClickListener(clickListener);
		colorButton.setOnClickListener(clickListener);
		bgColorButton.setOnClickListener(clickListener);
		alignButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);



		this.editText = (CustomEditText) rootView.findViewById(R.id.text_lib_edittext);
		// ORs the extra flags into the existing input type, keeping its class bits while turning
		// off suggestions.
		editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);

		Bundle args = getArguments();

		if (args != null) {
			TextItem item = (TextItem) args.getSerializable("text_data");

			if (item == null) {

				// With no item given, a new one is sized from the myFontSize dimension and placed
				// using the bounds of the 12-character "Preview Text". For example, a 1080 px wide
				// screen and 400 px text bounds give x = 540 - 200 = 340, and y is a third of the
				// screen height.
				TextItem preview = new TextItem(
						activity.getResources().getDimension(R.dimen.myFontSize));

				float screenWidth = getResources().getDisplayMetrics().widthPixels;
				float screenHeight = getResources().getDisplayMetrics().heightPixels;

				Rect bounds = new Rect();
				preview.paint.getTextBounds("Preview Text", 0,
						12, bounds);
				preview.x = screenWidth / 2 - bounds.width() / 2;
				preview.y = screenHeight / 3;

				// The field starts empty; TextInputWatcher turns an empty field into the
				// placeholder text in textData.
				this.editText.setText("");


				this.textData = new TextItem();
				this.textData.copyFrom(preview);
			} else {
				this.textData = new TextItem();
				this.textData.copyFrom(item);


				// "Preview Text" is the placeholder, so an item still holding it leaves the field
				// empty instead of showing that text.
				String text = textData.text;
				if (!text.equals("Preview Text")) {
					this.editText.setText(this.textData.text,
							TextView.BufferType.EDITABLE);
				}

				// Alignment is read back from the paint, so the field gravity and the align icon
				// match the stored item.
				int alignment = TextAlignResolver.getAlignment(this.textData.paint);
				applyAlignment(alignment);

				this.editText.setTextColor(this.textData.paint.getColor());
				if (!text.equals("Preview Text")) {
					editText.setText(this.textData.text);
				}


				// The stored font is applied again to the item with this activity. The field only
				// switches typeface when TypefaceLoader returns one.
				if (this.textData.getFont() != null) {
					this.textData.setFont(this.textData.getFont(), this.activity);
					Typeface typeface = TypefaceLoader.load(this.activity , this.textData.getFont());
					if (typeface != null) {
						this.editText.setTypeface(typeface);
					}
				}



				// The seek bar listener is already attached, so a progress change here runs
				// TextSeekBarListener, which writes the same alpha back and repaints the field.
				opacityBackground.setProgress(textData.getBackgroundAlpha());
				opacityText.setProgress(textData.paint.getAlpha());
				this.editText.setBackgroundColor(this.textData.getBackgroundColor());

			}
		}


		colorContainer = rootView.findViewById(R.id.gridViewColorContainer);
		backgroundColorContainer = rootView.findViewById(R.id.gridViewBackgroundColorContainer);

		fontGrid = (GridView) rootView.findViewById(R.id.gridview_font);
		// Grid positions match indices in FontCatalog.fonts, which FontItemClickListener relies
		// on.
		fontAdapter = new TypefaceAdapter(this.activity, R.layout.item_row_grid, FontCatalog.fonts);
		fontGrid.setAdapter(fontAdapter);
		fontGrid.setOnItemClickListener(new FontItemClickListener());

		final RelativeLayout textContainer = (RelativeLayout) rootView.findViewById(R.id.text_lib_container);
		final RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.text_lib_main_layout);
		// Resizes the container to the height covered by the soft keyboard
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Keyboard height is the layout height minus the visible frame height. For
				// example, 1800 - (1000 - 0) = 800.
				int mainHeight = mainLayout.getHeight();
				Rect visibleFrame = new Rect();
				mainLayout.getWindowVisibleDisplayFrame(visibleFrame);

				int keyboardHeight = mainHeight - (visibleFrame.bottom - visibleFrame.top);
				// Differences of 150 px or less count as no keyboard. The inequality check stops
				// the container from requesting layout again when its height is already right.
				if (keyboardHeight > 150 &&
						textContainer.getLayoutParams().height != keyboardHeight) {
					textContainer.getLayoutParams().height = keyboardHeight;
					textContainer.requestLayout();
				}
			}
		});


		this.editText.requestFocus();
		this.editText.addTextChangedListener(new TextInputWatcher());
		this.editText.setFocusableInTouchMode(true);
		this.editText.setOnTouchListener(new EditTextTouchListener());

		// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
		imm.showSoftInput(this.editText, 0);

		backgroundColorGrid = (GridView) rootView.findViewById(R.id.gridViewBackgroundColor);
		backgroundColorGrid.setAdapter(new ColorSwatchAdapter(this.activity, TextItem.DEFAULT_BACKGROUND_COLOR));
		backgroundColorGrid.setOnItemClickListener(new BackgroundColorClickListener());

		colorGrid = (GridView) rootView.findViewById(R.id.gridViewColor);
		colorGrid.setAdapter(new ColorSwatchAdapter(this.activity, 0xFFFFFFFF));
		colorGrid.setOnItemClickListener(new FontColorClickListener());


		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void setListener(TextConfirmListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Forces the keyboard open only when the fragment is already visible at this point.
		if (isVisible()) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			imm = (InputMethodManager) getActivity().getSystemService("input_method");
			imm.showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	class FontColorClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			// The color returned by textData is also given to the field, so the field and the
			// item's paint show the same value.
			int color = textData.setTextColor(((Integer) colorGrid.getItemAtPosition(position)).intValue());
			editText.setTextColor(color);
		}
	}

	class BackgroundColorClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			int color = ((Integer) backgroundColorGrid.getItemAtPosition(position)).intValue();
			textData.setBackgroundColor(color);
			// The color is read back from textData rather than using the swatch directly, so the
			// field shows whatever the item stores after setBackgroundColor.
			editText.setBackgroundColor(textData.getBackgroundColor());
		}
	}

	class FontItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			// If loading fails, the field keeps its current typeface, but the font name is still
			// stored in textData.
			Typeface typeface = TypefaceLoader.load(activity, FontCatalog.fonts[position]);
			if (typeface != null) {
				editText.setTypeface(typeface);
			}
			textData.setFont(FontCatalog.fonts[position], activity);
		}
	}

	/**
	 * Sets the alignment on the field gravity, the item paint and the align icon together.
	 */
	void applyAlignment(int align) {

		this.alignment = align;
		int imageID = 0;
		int gravity = Gravity.LEFT;

		Paint.Align textAlign = Paint.Align.LEFT;

		// Any value other than 1 first falls to left; 2 is then switched to right by the second
		// check, so 2 gives right and everything else except 1 gives left.
		if (align == 1) {
			imageID = R.drawable.ic_text_lib_align_center;
			gravity = Gravity.CENTER;
			textAlign = Paint.Align.CENTER;
		} else {
			imageID = R.drawable.ic_text_lib_align_left;
			gravity = Gravity.LEFT;
			textAlign = Paint.Align.LEFT;
		}
		if (align == 2) {
			textAlign = Paint.Align.RIGHT;
			imageID = R.drawable.ic_text_lib_align_right;
			gravity = Gravity.RIGHT;
		}

		this.editText.setGravity(gravity);
		this.textData.paint.setTextAlign(textAlign);
		this.alignButton.setImageResource(imageID);
	}

	class EditTextTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Touching the text switches back to the keyboard tab.
			if (MotionEvent.ACTION_UP == event.getAction()) {
				// Only the finger lifting switches tabs. Returning false lets the EditText still
				// handle the touch for the cursor and keyboard.
				selectTab(keyboardTab);
			}

			return false;
		}
	}

	class TextInputWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// compareToIgnoreCase("") is nonzero only for nonempty text, so clearing the field
			// stores "Preview Text" and textData.text is never left empty by typing.
			String text = s.toString().compareToIgnoreCase("") != 0 ? s.toString()
					: "Preview Text";
			textData.text = text;
		}


		@Override
		public void afterTextChanged(Editable editable) {
		}
	}

	class TextSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			int id = seekBar.getId();
			if (id == R.id.seekbar_text_color_opacity) {
				// Progress is applied only within the 0..255 alpha range, and the field is
				// repainted from the paint so it reflects the new alpha.
				if (progress >= 0 && progress <= 255) {
					textData.paint.setAlpha(progress);
					editText.setTextColor(textData.paint.getColor());
				}
			} else if (id == R.id.seekbar_text_background_color_opacity) {
				if (progress >= 0 && progress <= 255) {
					// Background alpha is kept in textData, and the field takes the color back
					// from it.
					textData.setBackgroundAlpha(progress);
					editText.setBackgroundColor(textData.getBackgroundColor());
				}
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	class ToolbarClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			InputMethodManager imm = null;

			// Panel tabs hide the keyboard first and then show their panel in the space that
			// textContainer was sized to.
			if (id == R.id.text_lib_font) {
				// Font specific stuff
				imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				selectTab(fontTab);
			} else if (id == R.id.text_lib_keyboard) {
				selectTab(keyboardTab);
				imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Unlike the panel tabs, the keyboard tab brings the keyboard back with a forced
				// toggle after hiding the panels.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			} else if (id == R.id.text_lib_color) {
				// Color selector
				imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				selectTab(colorTab);
			} else if (id == R.id.text_lib_bg_color) {
				// BG color selector
				imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				selectTab(backgroundTab);
			} else if (id == R.id.text_lib_align) {
				// Cycles through the alignments. For example, from 2 the next value is 3, and 3 %
				// 3 gives 0, which is left.
				alignment++;
				int newAlign = alignment % 3;
				applyAlignment(newAlign);
			} else if (id == R.id.text_lib_ok) {

				String textCopy = textData.text;

				// The comparison ignores case, so typed text such as "preview text" is also
				// treated as the placeholder and rejected.
				if (textCopy.compareToIgnoreCase("Preview Text") != 0) { // != "Preview Text"

					if (textCopy.length() != 0) { // not empty

						if (textCopy.length() == 0) {
							textData.text = "Preview Text";
						} else {
							textData.text = textCopy;
						}

						// Without a listener the edits stay only in textData, but the keyboard is
						// still hidden.
						if (listener != null) {
							listener.onTextConfirmed(textData);
						}

						imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);


					} else {
						// The activity is fetched again if the field was never set, so the toast
						// has a context.
						if (activity == null) {
							activity = getActivity();
						}
						Toast toast = Toast.makeText(activity, getString(R.string.canvas_text_enter_text), Toast.LENGTH_LONG);
						// The toast is centred with half of its default offsets.
						toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
						toast.show();
					}
				} else {
					if (activity == null) {
						activity = getActivity();
					}
					Toast toast = Toast.makeText(activity, getString(R.string.canvas_text_enter_text), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				}
			}
		}
	}

	/**
	 * Resets all four tab buttons to the selector background and then marks the one at position.
	 * Position must be in 0..3.
	 */
	void highlightToolbarButton(int position) {
		if (toolbarButtons != null) {
			for (View button : toolbarButtons) {
				button.setBackgroundResource(R.drawable.text_lib_toolbar_button_selector);
			}
			toolbarButtons[position].setBackgroundResource(R.color.text_lib_toolbar_button_bg_pressed);
		}
	}

	/**
	 * Shows at most one panel. The keyboard tab hides all three panels, and a position that
	 * matches no tab changes nothing.
	 */
	void selectTab(int position) {
		if (position == keyboardTab) {
			fontGrid.setVisibility(View.GONE);
			colorContainer.setVisibility(View.GONE);
			backgroundColorContainer.setVisibility(View.GONE);
			highlightToolbarButton(keyboardTab);
		} else if (position == fontTab) {
			fontGrid.setVisibility(View.VISIBLE);
			colorContainer.setVisibility(View.GONE);
			backgroundColorContainer.setVisibility(View.GONE);
			highlightToolbarButton(fontTab);
		} else if (position == colorTab) {
			fontGrid.setVisibility(View.GONE);
			colorContainer.setVisibility(View.VISIBLE);
			backgroundColorContainer.setVisibility(View.GONE);
			highlightToolbarButton(colorTab);
		} else if (position == backgroundTab){
			fontGrid.setVisibility(View.GONE);
			colorContainer.setVisibility(View.GONE);
			backgroundColorContainer.setVisibility(View.VISIBLE);
			highlightToolbarButton(backgroundTab);
		}
	}

}
