/*
 * Drives the control overlay shown over a gallery item: the comment field, the doodle toolbar, and
 * the share and panorama buttons. Fragment arguments give the project entry, the edit flag and the
 * starting position, and adaptToPosition loads that position's attachment and resets every
 * control. Doodle actions go to the item fragment that the hosting GalleryActivity reports as
 * current, and comment edits are written to the attachment and reported back to that activity.
 * Whether an image exists arrives later through setIsImageAtPosition and is remembered per
 * position. Comment collapsing runs in posted runnables so it can read the text layout.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.util.KeyboardStatus;
import com.minelix.bitacora.util.doodle.DoodleFingerControlView;

import java.util.HashSet;
import java.util.Set;

public class GalleryOverlayFragment extends Fragment implements KeyboardStatus.Observer {

	/**
	 * Opacity given to the undo or redo button when the current doodle has nothing to undo or
	 * redo; the enabled opacity is 1.
	 */
	private static final float DOODLE_UNDO_DISABLED_ALPHA = 0.2f;
	
	private ProjectEntry projectEntry;
	private boolean isEditable;
	
	private TextView comments;
	private View commentsExpand;
	private View commentsEllipsis;

	private View editDoodle;
	private View shareImage;
	private View panorama;
	private Attachment attachment; 

	private View mainControls;
	private View doodleControls;
	private View doodleUndo;
	private View doodleRedo;
	private DoodleFingerControlView[] fingerControlViews;

	private KeyboardStatus keyboardStatus;
	private Runnable scrollToCommentsTop;

	/**
	 * Positions reported by setIsImageAtPosition, kept even when not current, so adaptToPosition
	 * can show the image-only buttons as soon as the user returns to them.
	 */
	private Set<Integer> positionsWithImages = new HashSet<Integer>();
	/**
	 * Starts at -1, which matches no attachment index, so the first adaptToPosition call always
	 * loads an attachment; onSaveInstanceState stores it.
	 */
	private int position = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gallery_overlay, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		projectEntry = getArguments().getParcelable("project_entry");
		isEditable = getArguments().getBoolean("is_editable");
		int initialPosition = getArguments().getInt("position");
		// A saved position takes precedence over the argument, so a recreated fragment reopens on
		// the item last shown rather than the one it was first opened with.
		if (savedInstanceState != null) {
			initialPosition = savedInstanceState.getInt("position");
		}

		mainControls = view.findViewById(R.id.gallery_overlay_panel_main);
		comments = (TextView) view.findViewById(R.id.gallery_overlay_comments);
		commentsExpand = view.findViewById(R.id.gallery_overlay_comments_expand_view);
		commentsEllipsis = view.findViewById(R.id.gallery_overlay_comments_ellipsis);
		editDoodle = view.findViewById(R.id.gallery_overlay_edit_doodle);
		shareImage = view.findViewById(R.id.share_image_icon);
		doodleControls = view.findViewById(R.id.gallery_overlay_doodle_controls);
		fingerControlViews = new DoodleFingerControlView[] {
				(DoodleFingerControlView) doodleControls.findViewById(R.id.gallery_overlay_doodle_controls_black),
				(DoodleFingerControlView) doodleControls.findViewById(R.id.gallery_overlay_doodle_controls_blue),
				(DoodleFingerControlView) doodleControls.findViewById(R.id.gallery_overlay_doodle_controls_red)
		};
		fingerControlViews[0].setColor(0xFF1A1A1A);
		fingerControlViews[1].setColor(0xFFEA4747);
		fingerControlViews[2].setColor(0xFF104CE2);
		doodleUndo = doodleControls.findViewById(R.id.gallery_overlay_doodle_undo);
		doodleRedo = doodleControls.findViewById(R.id.gallery_overlay_doodle_redo);

			shareImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
					StrictMode.setVmPolicy(builder.build());
					intent.setAction(Intent.ACTION_SEND);
					// Shares the local URI of whichever attachment adaptToPosition last selected,
					// typed as JPEG, through the system chooser.
					intent.putExtra(Intent.EXTRA_STREAM, attachment.getLocalUri());
					intent.setType("image/jpeg");
					startActivity(Intent.createChooser(intent,"SHARE"));
				}
			});

		panorama = view.findViewById(R.id.gallery_overlay_panorama);
		view.findViewById(R.id.gallery_overlay_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back is handled in priority order: in doodle mode the unsaved strokes are
				// cancelled and the toolbar closed; while the comment field has focus only the
				// keyboard is hidden; otherwise the activity handles back.
				if (doodleControls.getVisibility() == View.VISIBLE) {
					GalleryItemFragment fragment = getCurrentItemFragment();
					if (fragment != null) {
						fragment.cancelDoodle();
					}
					endDoodleMode();
				} else if (comments.hasFocus()) {
					hideKeyboard();
				} else {
					getActivity().onBackPressed();
				}
			}
		});

		setupKeyboardObserver();
		setupComments();
		setupDoodle();
		setupPanorama();
		// Must run after the setup calls, since it changes the visibility of views they configure
		// and reads positionsWithImages.
		adaptToPosition(initialPosition);
	}
	
	private void setupKeyboardObserver() {
		keyboardStatus = new KeyboardStatus(getActivity());
		keyboardStatus.register(this);
	}

	private void setupComments() {
		comments.setEnabled(isEditable);
		if (!isEditable) {
			// Read-only overlays show an italic placeholder instead of an editable empty field.
			comments.setHint(Html.fromHtml("<i>" + getString(R.string.no_comment) + "</i>"));
		}

		comments.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field is stored as null, not an empty string, on the attachment and in
				// the activity callback.
				String comment = (s.length() == 0 ? null : String.valueOf(s));
				attachment.setComments(comment);
				if (getActivity() instanceof GalleryActivity) {
					((GalleryActivity) getActivity()).attachmentCommentUpdated(attachment, comment);
				}
			}
		});

		comments.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Losing focus hides the keyboard; gaining it cancels a pending scroll to the top
				// from collapseComments so the field does not jump while being edited, and allows
				// up to 10 lines.
				if (!hasFocus) {
					hideKeyboard();
				} else {
					Bitacora.handler.removeCallbacks(scrollToCommentsTop);
					comments.setMaxLines(10);
				}
			}
		});

		commentsExpand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				comments.setMaxLines(10);
				// Editing is switched back on here because collapseComments disables the field
				// while its text is cut off.
				comments.setEnabled(isEditable);
				commentsExpand.setVisibility(View.INVISIBLE);
				commentsEllipsis.setVisibility(View.INVISIBLE);
			}
		});

		scrollToCommentsTop = new Runnable() {
			@Override
			public void run() {
				comments.scrollTo(0, 0);
			}
		};
	}

	private void setupDoodle() {
		doodleControls.setVisibility(View.GONE);
		// These visibilities only hold until adaptToPosition, called right after, limits the
		// doodle and share buttons to positions known to have an image.
		editDoodle.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		shareImage.setVisibility(isEditable ? View.VISIBLE : View.GONE);
		editDoodle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startDoodleMode();
			}
		});

		setupDoodleMainControls();
		setupDoodleFingerColors();
		setupDoodleUndoRedo();
	}

	private void setupDoodleFingerColors() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GalleryItemFragment fragment = getCurrentItemFragment();
				// The tapped colour goes to the item fragment first; then a tap on the already
				// selected colour switches drawing off, a tap on another colour switches drawing
				// on and selects it, and every other colour view is deselected.
				if (fragment != null) {
					DoodleFingerControlView fingerControlView = (DoodleFingerControlView) view;
					fragment.setDoodleFingerColor(fingerControlView.getColor());
				}
				for (View fingerControlView : fingerControlViews) {
					if (view == fingerControlView) {
						if (fingerControlView.isSelected()) {
							disableDoodle();
						} else {
							enableDoodle();
							fingerControlView.setSelected(true);
						}
					} else {
						fingerControlView.setSelected(false);
					}
				}
			}
		};
		for (DoodleFingerControlView fingerControlView : fingerControlViews) {
			fingerControlView.setOnClickListener(listener);
		}
	}

	private void setupDoodleMainControls() {
		doodleControls.findViewById(R.id.gallery_overlay_doodle_controls_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endDoodleMode();
			}
		});

		doodleControls.findViewById(R.id.gallery_overlay_doodle_controls_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GalleryItemFragment fragment = getCurrentItemFragment();
				if (fragment != null) {
					fragment.clearDoodle();
				}
				// Clearing changes the doodle history, so the undo and redo opacities are
				// recalculated.
				fixUndoRedoAlphas();
			}
		});
	}

	private void setupDoodleUndoRedo() {
		doodleUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GalleryItemFragment fragment = getCurrentItemFragment();
				if (fragment != null) {
					fragment.undoDoodle();
					fixUndoRedoAlphas();
				}
			}
		});

		doodleRedo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GalleryItemFragment fragment = getCurrentItemFragment();
				if (fragment != null) {
					fragment.redoDoodle();
					fixUndoRedoAlphas();
				}
			}
		});
	}

	private void setupPanorama() {
		panorama.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AttachmentViewer viewer = new AttachmentViewer(getActivity());
				viewer.openAsPanorama(attachment);
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
	}

	public void adaptToPosition(int newPosition) {
		// Repeating the current position does nothing, so redundant calls do not overwrite the
		// comment text or leave doodle mode.
		if (position != newPosition) {
			position = newPosition;
			// The position must be a valid index into the entry's attachments array.
			attachment = projectEntry.getAttachments()[position];
			adaptComments();
			boolean hasImage = positionsWithImages.contains(position);
			editDoodle.setVisibility(isEditable && hasImage ? View.VISIBLE : View.GONE);
			shareImage.setVisibility(isEditable && hasImage ? View.VISIBLE : View.GONE);
			// The panorama button stays hidden until the asynchronous check in adaptPanorama
			// confirms the new attachment.
			panorama.setVisibility(View.GONE);
			if (hasImage) {
				adaptPanorama();
			}
			// Moving to another item always leaves doodle mode and restores the main controls.
			doodleControls.setVisibility(View.GONE);
			mainControls.setVisibility(View.VISIBLE);
			fixUndoRedoAlphas();
		}
	}
	
	private void adaptComments() {
		if (comments.hasFocus()) {
			loseFocusOnComments();
		}
		// setText also fires the text watcher, which writes the same comment back to the
		// attachment and notifies the activity.
		comments.setText(attachment.getComments());
		collapseComments();
	}

	public void setIsImageAtPosition(int newPosition) {
		positionsWithImages.add(newPosition);
		if (position == newPosition) {
			if (isEditable) {
				editDoodle.setVisibility(View.VISIBLE);
				shareImage.setVisibility(View.VISIBLE);
			}
			adaptPanorama();
		}
	}

	private void startDoodleMode() {
		// Doodle mode opens with no colour selected, so drawing only starts once the user picks a
		// colour.
		disableDoodle();
		mainControls.setVisibility(View.GONE);
		doodleControls.setVisibility(View.VISIBLE);
		GalleryItemFragment fragment = getCurrentItemFragment();
		if (fragment != null) {
			fragment.prepareReferenceDoodle();
		}
		fixUndoRedoAlphas();
	}

	private void endDoodleMode() {
		// Unlike the back button, this path does not call cancelDoodle, so the strokes drawn are
		// kept.
		disableDoodle();
		doodleControls.setVisibility(View.GONE);
		mainControls.setVisibility(View.VISIBLE);
		fixUndoRedoAlphas();
		collapseComments();
	}

	private void enableDoodle() {
		GalleryItemFragment fragment = getCurrentItemFragment();
		if (fragment != null) {
			fragment.enableDoodle();
		}
	}

	private void disableDoodle() {
		for (DoodleFingerControlView fingerControlView : fingerControlViews) {
			fingerControlView.setSelected(false);
		}
		GalleryItemFragment fragment = getCurrentItemFragment();
		if (fragment != null) {
			fragment.disableDoodle();
		}
	}

	public void fixUndoRedoAlphas() {
		// Opacities follow the current attachment's doodle history, so this must be called after
		// any undo, redo, clear or item change.
		doodleRedo.setAlpha(attachment.getDoodle().canRedo() ? 1 : DOODLE_UNDO_DISABLED_ALPHA);
		doodleUndo.setAlpha(attachment.getDoodle().canUndo() ? 1 : DOODLE_UNDO_DISABLED_ALPHA);
	}

	/**
	 * Returns null when the host is not a GalleryActivity; every caller checks for null before
	 * using the result.
	 */
	private GalleryItemFragment getCurrentItemFragment() {
		if (getActivity() instanceof GalleryActivity) {
			return ((GalleryActivity) getActivity()).getCurrentGalleryItemFragment();
		}
		return null;
	}
	
	private void adaptPanorama() {
		AttachmentViewer viewer = new AttachmentViewer(getActivity());
		// The attachment is captured so the callback only shows the button if the user has not
		// moved to another item before the check finishes.
		final Attachment whoCalledAttachment = attachment;
		viewer.checkIsPanorama(attachment, new Runnable() {
			@Override
			public void run() {
				// only show the button if the user is still on the same attachment
				if (attachment == whoCalledAttachment) {
					panorama.setAlpha(0f);
					panorama.setVisibility(View.VISIBLE);
					// Fades the button in from fully transparent over 200 ms.
					panorama.animate().alpha(1f).setDuration(200).start();
				}
			}
		});
	}

	@Override
	public void keyboardStatusDidChange(KeyboardStatus keyboardStatus) {
		// When the keyboard closes, focus leaves the comment field so it stops being edited.
		if (!keyboardStatus.isKeyboardVisible()) {
			loseFocusOnComments();
		}
	}

	private void loseFocusOnComments() {
		// Focus is moved to the fragment's root view; the view is null once it has been destroyed,
		// in which case nothing happens.
		View view = getView();
		if (view != null) {
			view.requestFocus();
		}
	}

	public void collapseComments() {
		// Limits the field to 3 lines, then waits a message-loop turn for layout; if the field
		// still has focus it drops focus and retries on the next turn. Otherwise it scrolls to the
		// top now and again after 300 ms, and counts text as cut off when there are more than 3
		// lines or the third line is ellipsized. Example: 5 lines give true, so editing is
		// disabled and the expand control and ellipsis show; 2 lines give false and both stay
		// hidden.
		comments.setMaxLines(3);
		Bitacora.handler.post(new Runnable() {
			@Override
			public void run() {
				if (comments.hasFocus()) {
					loseFocusOnComments();
					Bitacora.handler.post(new Runnable() {
						@Override
						public void run() {
							collapseComments();
						}
					});
				} else {
					// hasEllipsis requires the text view to have gone through layout
					comments.scrollTo(0, 0);
					Bitacora.handler.postDelayed(scrollToCommentsTop, 300);
					int lines = comments.getLineCount();
					boolean hasEllipsis = lines > 3 || (lines == 3 && comments.getLayout().getEllipsisCount(lines - 1) > 0);
					comments.setEnabled(isEditable && !hasEllipsis);
					commentsExpand.setVisibility(hasEllipsis ? View.VISIBLE : View.INVISIBLE);
					commentsEllipsis.setVisibility(hasEllipsis ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
	}

	private void hideKeyboard() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The decor view's window token identifies this activity's window to the input method
			// manager.
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
		}
	}

}
