package com.soldebex.pdf;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.OverScroller;
import android.widget.TextView;
import android.widget.Toast;
import com.soldebex.common.PDFNetException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/*
	Implements a view control for displaying PDF and image documents.
*/
public class PDFViewCtrl extends ViewGroup
{
	static boolean debugLogging;
	static boolean debugLogging2;
	static boolean debugLogging3;
	public static int defaultBackgroundColor;

	private boolean renderRequested;
	private boolean suspended;
	private int mPeriodicDelay;
	private boolean renderingPaused;
	private boolean locked;
	private boolean initialized;
	private boolean longPressHandled;
	private boolean dirty;
	private MotionEvent longPressEvent;
	private boolean awaitingUpdate;
	private android.graphics.Rect clipRect;
	private FindTextListener findTextListener;
	/**
	 * Copy-on-write lists let a listener add or remove listeners during a callback without
	 * breaking the loop.
	 */
	private CopyOnWriteArrayList<ConversionListener> conversionListeners;
	private CopyOnWriteArrayList<DocumentDownloadListener> downloadListeners;
	private boolean conversionInProgress;
	private CopyOnWriteArrayList<PageChangeListener> pageChangeListeners;
	private int mPreviousPage;
	private int currentPageIndex;
	private ScrollPhase scrollPhase;
	private CopyOnWriteArrayList<DocumentLoadListener> documentLoadListeners;
	private boolean documentLoadPending;
	private StringListener errorReportListener;
	private ArrayList<RenderListener> annotationListeners;
	private ActionListener actionCompletedListener;
	private ScrollListener mStateListener;
	private PasswordDialog dialog;
	private DocumentEventListener documentEventListener;
	private PageRegion searchResultRegion;
	private int findTextPending;
	private boolean findTextCancelled;
	private boolean findTextInvalidInput;
	private long mDocHandle;
	private GestureState gestureState;
	private Object customEventData;
	private int convertedPageCount;
	private int totalPageCount;
	private StreamingLoader streamingLoader;
	protected PDFDoc doc;
	private Thread findTextThread;
	protected com.soldebex.filters.BitmapFilter pdfFilter;
	float touchX;
	float touchY;
	private OverScroller scroller;
	private com.soldebex.pdf.PageRenderer pageRenderer;
	private boolean viewReady;
	private int pageSpacing;
	/**
	 * Keys are page numbers.
	 */
	private SparseArray<android.graphics.Rect> pageRects = new SparseArray<>();
	private Set<Long> tileIds = new HashSet<>();
	/**
	 * Compared with the sequence number carried by each conversion event.
	 */
	private int docVersion = 0;
	// Float.MAX_VALUE / 2 marks an unset position
	float savedTouchX = 1.7014117E38F;
	float savedTouchY = 1.7014117E38F;
	private final RefreshHandler refreshHandler = new RefreshHandler(this);
	private final FindTextProgressHandler findTextProgressHandler = new FindTextProgressHandler(this);

    /**
     * Wraps a native selection handle. Quads and text are read from the handle on each call, not
     * cached.
     */
    public class Selection
    {
        private long mHandle;
		private Object mOwner;

        public double[] getQuads() {
            return PDFViewCtrl.SelectionGetQuads(mHandle);
        }

        public String getText() {
            return PDFViewCtrl.SelectionGetAsUnicode(mHandle);
        }

		/**
		 * The owner is kept for as long as the selection exists.
		 */
		private Selection(long handle, Object owner) {
		    mHandle = handle;
			mOwner = owner;
		}
    }

    public interface DocumentLoadListener
    {
    	void onDocumentLoaded();
    }

    public interface ScrollListener
    {
      void onScrollStart();
      void onScrollEnd();
    }

    public interface PageChangeListener
    {
    	void onPageChanged(int old_page, int cur_page, ScrollPhase aScrollPhase);
    }

    public interface RenderListener
    {
    	void onRenderEvent(int what, int[] values, int arg1, int arg2);
    }

    public interface DocumentDownloadListener
    {
    	void onDownloadEvent(DownloadState state, int progress);
    }

    public interface ConversionListener
    {
    	void onConversionEvent(ConversionEvent event, int page, int pagesConverted, int totalPages, String message);
    }

	public enum DownloadState {
		FINISHED(0),
		PROGRESS(1),
		FAILED(2);

		private final int value;

		DownloadState(int value) {
			this.value = value;
		}
	}

	public enum ConversionEvent {
		PAGE(0),
		THUMB(1),
		NAMED_DESTS(2),
		OUTLINE(3),
		FINISHED(4),
		FAILED(5),
		OPENED(6);

		/**
		 * Filled once from values(), so every constant can be found by its value.
		 */
		private static SparseArray<ConversionEvent> lookup = new SparseArray<>(7);
		private final int value;

		static {
			ConversionEvent[] events = values();
			for (ConversionEvent event : events) {
				lookup.put(event.value, event);
			}
		}

		ConversionEvent(int value) {
			this.value = value;
		}

		/**
		 * Returns null for any value outside 0 to 6.
		 */
		public static ConversionEvent fromValue(int value) {
			return lookup.get(value);
		}
	}

	public enum ScrollPhase {
		BEGIN(-1),
		ONGOING(0),
		END(1),
		/**
		 * SILENT shares the value 0 with ONGOING. Compare the constants, not the values.
		 */
		SILENT(0);

		private final int value;

		ScrollPhase(int value) {
			this.value = value;
		}
	}

	public enum TextSelectionMode {
		STRUCTURAL(0),
		RECTANGULAR(1);

		private final int value;

		TextSelectionMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum SearchResult {
		NOT_FOUND(0),
		FOUND(1),
		CANCELED(-1),
		INVALID_INPUT(2);

		private final int value;

		SearchResult(int value) {
			this.value = value;
		}
	}

	/**
	 * Password prompt for an encrypted document. A correct password passes the unlocked document
	 * to setDocHelper. After three failures, or any exception, the dialog closes with a short
	 * message.
	 */
	private class PasswordDialog extends AlertDialog
	{
		private int mFailedAttempts = 0;
		private PDFDoc mDoc = null;
		private EditText mInput;

		PasswordDialog(Context ctx)
		{
			super(ctx);
			setTitle("Password");

			mInput = new EditText(ctx);
			mInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mInput.setSingleLine();
			TransformationMethod transformation = new PasswordTransformationMethod();
			mInput.setTransformationMethod(transformation);
			mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				    // IME_NULL or DONE from the keyboard, or a hardware Enter key, submits the
				    // password. Other actions are left to the system.
				    boolean handled = false;
				    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE ||
				    	(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				    	submitPassword();
				        handled = true;
				    }
				    return handled;
				}
			});

			setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialogInterface) {
					Button b = PDFViewCtrl.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					if (b == null)
						return;
					// This replaces the click listener AlertDialog installed on the button, so OK
					// no longer dismisses the dialog by itself. submitPassword then decides, which
					// lets a wrong password be retried. The button exists only once the dialog is
					// shown, so this cannot be done in the constructor.
					b.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View view) {
		                	submitPassword();
		                }
		            });
				}
			});

			setView(mInput, 8, 8, 8, 8);

			// The empty listeners are still needed because AlertDialog only creates a button that
			// has been set. OK's real handler is attached in onShow.
			setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});

			setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
		}

		private void submitPassword() {
			// The count goes up before the unlock attempt, so the third wrong entry gives up. It
			// goes back to zero only in setDocument.
			++mFailedAttempts;
			String password = mInput.getText().toString();

			try {
				if (mDoc != null) {
					if (mDoc.unlockWithPassword(password)) {
						dismiss();
						PDFViewCtrl.this.setDocHelper(mDoc, false);
					} else {
						mInput.setText("");
						// Comparing with == means the dialog gives up exactly on the third
						// failure.
						if (mFailedAttempts == 3) { // give up
							dismiss();

							Toast toast = Toast.makeText(getContext(), "Opening document failed - incorrect password.", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
				} else {
					// With no document set, submitting just closes the dialog.
					dismiss();
				}
			} catch (Exception error) {
				dismiss();

				Toast toast = Toast.makeText(getContext(), "Opening document failed - unknown reason.", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		public void setDocument(PDFDoc doc)
		{
			mDoc = doc;
			mFailedAttempts = 0;
		}

		@Override
		public void show()
		{
			// The field is cleared on every show, so an earlier entry never carries over.
			mInput.setText("");
			super.show();
		}
	}

	/**
	 * Each handler holds the control through a WeakReference, so queued messages do not keep a
	 * discarded view alive. After the control is collected, messages are ignored.
	 */
	private static class FindTextProgressHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		FindTextProgressHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && ctrl.findTextListener != null) {
				// The progress fraction is turned into a percentage and truncated, for example
				// 0.425 becomes 42. Negative values are not reported.
				int progress = (int) (ctrl.getFindTextProgress() * 100.0F);
				if (progress >= 0) {
					ctrl.findTextListener.onFindTextProgress(progress);
				}
			}
		}
	}

	private static class ActionHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		ActionHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			// message.obj must be a Vector holding the completed Action at index 0. Any other
			// payload is ignored.
			if (ctrl != null && ctrl.actionCompletedListener != null && message.obj instanceof Vector) {
				Action action = (Action) ((Vector) message.obj).elementAt(0);
				ctrl.actionCompletedListener.onActionCompleted(action);
			}
		}
	}

	private static class RenderEventHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		RenderEventHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && ctrl.annotationListeners != null && message.obj instanceof Vector) {
				// Payload layout: what, an int array of values, arg1, arg2.
				Vector data = (Vector) message.obj;
				int what = (Integer) data.elementAt(0);
				int[] values = (int[]) data.elementAt(1);
				int arg1 = (Integer) data.elementAt(2);
				int arg2 = (Integer) data.elementAt(3);
				for (Iterator iterator = ctrl.annotationListeners.iterator(); iterator.hasNext();) {
					RenderListener listener = (RenderListener) iterator.next();
					listener.onRenderEvent(what, values, arg1, arg2);
				}
			}
		}
	}

	private static class ErrorReportHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		ErrorReportHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && ctrl.errorReportListener != null && message.obj instanceof Vector) {
				String report = (String) ((Vector) message.obj).elementAt(0);
				ctrl.errorReportListener.onErrorReported(report);
			}
		}
	}

	private static class ConversionEventHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		ConversionEventHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && message.obj instanceof Vector) {
				// Payload layout: event code, document handle, page, page count, message text,
				// sequence number.
				Vector data = (Vector) message.obj;
				ConversionEvent event = ConversionEvent.fromValue((Integer) data.elementAt(0));
				Long docHandle = (Long) data.elementAt(1);
				Integer page = (Integer) data.elementAt(2);
				Integer pageCount = (Integer) data.elementAt(3);
				String text = (String) data.elementAt(4);
				// events from an earlier conversion carry an older sequence number
				if (((Integer) data.elementAt(5)).intValue() != ctrl.docVersion) {
					Log.i("UNIVERSAL", "Got Event for conversion but sequence number doesn't match");
					return;
				}
				if (event != ConversionEvent.FAILED && !ctrl.isCurrentConversion(docHandle.longValue())) {
					return;
				}
				if (event == ConversionEvent.PAGE) {
					if (ctrl.streamingLoader.document != null) {
						ctrl.streamingLoader.onPageReady(docHandle.longValue(), page.intValue(), pageCount.intValue(), text);
						// While a gesture is in progress or rendering is paused, streamed pages
						// are only queued. They are flushed on a later event.
						if (!ctrl.gestureState.inProgress && !ctrl.renderingPaused) {
							ctrl.streamingLoader.flush();
						}
					} else {
						ctrl.convertedPageCount++;
						// Clamped so a repeated or extra page event cannot report more converted
						// pages than the total.
						if (ctrl.convertedPageCount > ctrl.totalPageCount) {
							ctrl.convertedPageCount = ctrl.totalPageCount;
						}
						ctrl.onPageConverted(docHandle.longValue(), page.intValue(), pageCount.intValue());
						ctrl.updatePageLayout();
					}
				} else if (event == ConversionEvent.THUMB) {
					ctrl.onThumbnailConverted(docHandle.longValue(), page.intValue(), pageCount.intValue());
				} else if (event == ConversionEvent.OUTLINE) {
					ctrl.onOutlineConverted(docHandle.longValue());
				} else if (event == ConversionEvent.FINISHED) {
					if (ctrl.streamingLoader.document != null) {
						ctrl.streamingLoader.onFinished(docHandle.longValue());
						if (!ctrl.gestureState.inProgress && !ctrl.renderingPaused) {
							ctrl.streamingLoader.finishLoading();
						}
					} else {
						ctrl.onConversionFinished(docHandle.longValue());
					}
				} else if (event == ConversionEvent.FAILED) {
					if (ctrl.streamingLoader.document != null) {
						ctrl.streamingLoader.onFailed();
						if (ctrl.downloadListeners != null) {
							for (Iterator iterator = ctrl.downloadListeners.iterator(); iterator.hasNext();) {
								DocumentDownloadListener listener = (DocumentDownloadListener) iterator.next();
								listener.onDownloadEvent(DownloadState.FAILED, 0);
							}
						}
					}
				} else if (event == ConversionEvent.OPENED) {
					// The converted document is attached before it is opened. A failure to open is
					// only logged, and conversion state is left as it is.
					ctrl.attachConvertedDocument(docHandle.longValue());
					try {
						ctrl.openConvertedDocument(docHandle.longValue());
					} catch (PDFNetException error) {
						error.printStackTrace();
					}
				}
				// conversionInProgress is cleared only after the event-specific handling above has
				// run.
				if (event == ConversionEvent.FINISHED || event == ConversionEvent.FAILED) {
					ctrl.conversionInProgress = false;
				}
				// Conversion listeners and the delayed refresh apply only to the non-streaming
				// path. Streaming documents get their events through streamingLoader and the
				// download listeners.
				if (ctrl.streamingLoader.document == null) {
					if (event == ConversionEvent.PAGE || event == ConversionEvent.FINISHED || event == ConversionEvent.NAMED_DESTS || event == ConversionEvent.THUMB
							|| event == ConversionEvent.OUTLINE || event == ConversionEvent.FAILED) {
						if (ctrl.conversionListeners != null) {
							for (Iterator iterator = ctrl.conversionListeners.iterator(); iterator.hasNext();) {
								ConversionListener listener = (ConversionListener) iterator.next();
								listener.onConversionEvent(event, page, ctrl.convertedPageCount, ctrl.totalPageCount, text);
							}
						}
						if (ctrl.documentEventListener != null) {
							ctrl.documentEventListener.onConversionEvent(event, page.intValue(), ctrl.convertedPageCount, ctrl.totalPageCount, text);
						}
					}
					// Refreshes are coalesced: at most one is pending at a time, 200 ms after the
					// first event that asks for it.
					if (!ctrl.refreshHandler.hasMessages(0)) {
						ctrl.refreshHandler.sendEmptyMessageDelayed(0, 200L);
					}
				}
			}
		}
	}

	private static class FindTextResultHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		FindTextResultHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && message.obj instanceof Vector) {
				Vector data = (Vector) message.obj;
				boolean invalidInput = false;
				// Payload layout: a found flag, then the Selection to show when found.
				boolean found = (Boolean) data.elementAt(0);
				Selection selection = (Selection) data.elementAt(1);
				synchronized (mControl.get()) {
					ctrl.findTextPending--;
				}
				if (ctrl.findTextThread != null) {
					ctrl.findTextThread.interrupt();
				}
				// A result ends the search, so any queued progress update is dropped. This keeps
				// progress from arriving after the result.
				ctrl.findTextProgressHandler.removeMessages(0);
				if (found) {
					ctrl.setTextSelection(selection);
					// The view scrolls to the result only when the region is off screen, then
					// re-applies the current scroll position so layout and drawing pick up the
					// selection.
					if (!ctrl.isRegionVisible(ctrl.searchResultRegion)) {
						ctrl.scrollToSearchResult();
					}
					ctrl.scrollTo(ctrl.getHScrollPosInternal(), ctrl.getVScrollPosInternal());
					ctrl.invalidate();
					if (ctrl.findTextListener != null) {
						ctrl.findTextListener.onFindTextResult(SearchResult.FOUND);
					}
				} else {
					boolean cancelled;
					synchronized (this) {
						if (ctrl.findTextCancelled) {
							ctrl.findTextCancelled = false;
							cancelled = true;
						} else {
							cancelled = false;
						}
						if (ctrl.findTextInvalidInput) {
							ctrl.findTextInvalidInput = false;
							invalidInput = true;
						}
					}
					if (ctrl.findTextListener != null) {
						// Cancellation takes priority over invalid input, and both take priority
						// over NOT_FOUND. Each flag is reset as it is read, so it affects only one
						// result.
						if (cancelled) {
							ctrl.findTextListener.onFindTextResult(SearchResult.CANCELED);
						} else if (invalidInput) {
							ctrl.findTextListener.onFindTextResult(SearchResult.INVALID_INPUT);
						} else {
							ctrl.findTextListener.onFindTextResult(SearchResult.NOT_FOUND);
						}
					}
				}
			}
		}
	}

	private static class CustomEventHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		CustomEventHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && ctrl.documentEventListener != null) {
				ctrl.documentEventListener.onCustomEvent(ctrl.customEventData);
			}
		}
	}

	private static class DocumentReadyHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		DocumentReadyHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && ctrl.documentEventListener != null) {
				ctrl.documentEventListener.onDocumentReady();
			}
		}
	}

	private static class RedrawHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		RedrawHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null) {
				ctrl.refreshView();
			}
		}
	}

	private static class LongPressHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		LongPressHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null) {
				ctrl.handleLongPress(ctrl.longPressEvent);
				// The long-press handled flag is set only on API level 18 and above.
				if (Build.VERSION.SDK_INT >= 18) {
					ctrl.longPressHandled = true;
				}
			}
		}
	}

	private static class ScrollStateHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		ScrollStateHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && ctrl.mStateListener != null) {
				// what 0 means scroll start, and any other value means scroll end.
				if (message.what == 0) {
					ctrl.mStateListener.onScrollStart();
				} else {
					ctrl.mStateListener.onScrollEnd();
				}
			}
		}
	}

	private static class PageChangeHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		PageChangeHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null && ctrl.pageChangeListeners != null) {
				ctrl.currentPageIndex = ctrl.getCurrentPage();
				// Phases work as a small state machine: BEGIN is reported once and moves to
				// ONGOING, and END is reported once and moves to SILENT. A page change seen while
				// SILENT is reported as END, so a jump with no scroll still notifies listeners.
				if (ctrl.mPreviousPage != ctrl.currentPageIndex || ctrl.scrollPhase == ScrollPhase.BEGIN || ctrl.scrollPhase == ScrollPhase.END) {
					if (ctrl.mPreviousPage != ctrl.currentPageIndex && ctrl.scrollPhase == ScrollPhase.SILENT) {
						ctrl.scrollPhase = ScrollPhase.END;
					}
					int previousPage = ctrl.mPreviousPage;
					ctrl.mPreviousPage = ctrl.currentPageIndex;
					ScrollPhase phase = ctrl.scrollPhase;
					if (phase == ScrollPhase.BEGIN) {
						for (Iterator iterator = ctrl.pageChangeListeners.iterator(); iterator.hasNext();) {
							PageChangeListener listener = (PageChangeListener) iterator.next();
							// At BEGIN the page has not changed yet, so the old page is passed as
							// both arguments.
							listener.onPageChanged(previousPage, previousPage, ScrollPhase.BEGIN);
						}
						ctrl.scrollPhase = ScrollPhase.ONGOING;
					} else if (phase == ScrollPhase.ONGOING) {
						for (Iterator iterator = ctrl.pageChangeListeners.iterator(); iterator.hasNext();) {
							PageChangeListener listener = (PageChangeListener) iterator.next();
							listener.onPageChanged(previousPage, ctrl.currentPageIndex, ScrollPhase.ONGOING);
						}
					} else if (phase == ScrollPhase.END) {
						// The phase is set to SILENT before the callbacks run, so a listener that
						// triggers another page message does not get END twice.
						ctrl.scrollPhase = ScrollPhase.SILENT;
						for (Iterator iterator = ctrl.pageChangeListeners.iterator(); iterator.hasNext();) {
							PageChangeListener listener = (PageChangeListener) iterator.next();
							listener.onPageChanged(ctrl.currentPageIndex, ctrl.currentPageIndex, ScrollPhase.END);
						}
					}
				}
			}
		}
	}

	private static class DocumentLoadHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		DocumentLoadHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null) {
				// The pending flag makes listeners hear about each load once, even if several
				// messages arrive. streamingLoader is notified every time.
				if (ctrl.documentLoadListeners != null && ctrl.documentLoadPending) {
					ctrl.documentLoadPending = false;
					for (Iterator iterator = ctrl.documentLoadListeners.iterator(); iterator.hasNext();) {
						DocumentLoadListener listener = (DocumentLoadListener) iterator.next();
						listener.onDocumentLoaded();
					}
				}
				ctrl.streamingLoader.onDocumentLoaded();
			}
		}
	}

	private static class RenderRequestHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		RenderRequestHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		/**
		 * renderRequested is set on every call, but at most one render message is queued at a
		 * time.
		 */
		public void requestRender() {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null) {
				ctrl.renderRequested = true;
				if (!hasMessages(0)) {
					sendEmptyMessage(0);
				}
			}
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			// Nothing is rendered without an open document. Rendering in progress is stopped
			// before update starts a new pass, and update failures are ignored.
			if (ctrl != null && ctrl.mDocHandle != 0L) {
				ctrl.stopRendering();
				try {
					ctrl.update();
				} catch (PDFNetException error) {}
			}
		}
	}

	private static class RefreshHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		RefreshHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null) {
				ctrl.refreshView();
				// what == 1 marks a refresh that also notifies onRefreshFinished. Any other value
				// only redraws.
				if (message.what == 1 && ctrl.documentEventListener != null) {
					ctrl.documentEventListener.onRefreshFinished();
				}
			}
		}
	}

	private static class PeriodicHandler extends Handler {
		private final WeakReference<PDFViewCtrl> mControl;

		PeriodicHandler(PDFViewCtrl ctrl) {
			mControl = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage(Message message) {
			PDFViewCtrl ctrl = mControl.get();
			if (ctrl != null) {
				ctrl.runPeriodicUpdate();
				// The handler reschedules itself after every run, so the periodic update repeats
				// every mPeriodicDelay ms for as long as the control is reachable.
				sendEmptyMessageDelayed(0, ctrl.mPeriodicDelay);
			}
		}
	}

    class RenderCallback
    {
    	private static final int TILE_TYPE_FINAL_RENDER       = 0;
    	private static final int TILE_TYPE_PROGRESSIVE_RENDER = 1;
    	private static final int TILE_TYPE_OFFSCREEN_RENDER   = 2;
    	private static final int TILE_TYPE_LOW_RES_PREVIEW    = 3;

    	private static final int ANNOT_OPERATION_NORMAL_ANNOT_BITMAP     = 1;
    	private static final int ANNOT_OPERATION_MULT_BLEND_ANNOT_BITMAP = 2;
    	private static final int ANNOT_OPERATION_NORMAL_ANNOT_VECTOR     = 3;
    	private static final int ANNOT_OPERATION_MULT_BLEND_ANNOT_VECTOR = 4;
    	private static final int ANNOT_OPERATION_RESIZE_ANNOT_BITMAP    = 128;
    	private static final int ANNOT_OPERATION_REMOVE_ANNOT_BITMAP    = 129;
    	private static final int ANNOT_OPERATION_CLEAR_ALL_ANNOT_BITMAPS= 130;
    	private static final int ANNOT_OPERATION_ANNOT_RENDERS_COMPLETE = 131;
    	private static final int ANNOT_OPERATION_REINDEX_ANNOT_BITMAP   = 132;
    }
}
