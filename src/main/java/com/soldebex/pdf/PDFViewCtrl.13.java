package com.soldebex.pdf;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import com.soldebex.filters.BitmapFilter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PDFViewCtrl extends ViewGroup {

	static boolean debugLogging;
	static boolean debugLogging2;
	static boolean globalFlag;
	public static int primaryStaticValue;
	public static int secondaryStaticValue;
	private int lastVisiblePage;
	private boolean mIsZoomedOut;
	private boolean destroying;
	private List<Integer> cachedPageList;
	private ActionResultListener listener;
	protected PDFDoc pdfDoc;
	protected BitmapFilter filter;
	private PageLoadTracker changeCollection;
	private TileCache tileCache;
	private ThumbnailCache pageCache;
	private int firstVisiblePage2;
	private final Lock pageLock = new ReentrantLock();
	private final Lock bitmapLock = new ReentrantLock();
	private int stateCounter = 0;
	private SparseArray<android.graphics.Rect> pageRects = new SparseArray<>();
	private final RenderEventHandler dispatchHandler = new RenderEventHandler(this);
	private final MemoryPurgeHandler handler = new MemoryPurgeHandler(this);

	/**
	 * Forwards the last motion event to the view on the handler's thread.
	 */
	private static class DispatchHandler extends Handler {

		private final WeakReference<PDFViewCtrl> ctrlRef;

		DispatchHandler (final PDFViewCtrl ctrl) {
			ctrlRef = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage (Message msg) {
			final PDFViewCtrl ctrl = ctrlRef.get();

			if (ctrl != null) {
				ctrl.forwardTouchDown(ctrl.lastMotionEvent);

				if (Build.VERSION.SDK_INT >= 18) {
					ctrl.isZooming = true;
				}
			}
		}

	}

	/**
	 * The PageStateHandler forwards scroll state messages to the state listener.
	 */
	private static class PageStateHandler extends Handler {

		private final WeakReference<PDFViewCtrl> ctrlRef;

		PageStateHandler (final PDFViewCtrl ctrl) {
			ctrlRef = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage (final Message msg) {
			// Pass the event forward; message 0 marks the start of scrolling.
			final PDFViewCtrl ctrl = ctrlRef.get();
			if (ctrl != null && ctrl.mStateListener != null) {
				if (msg.what == 0) {
					ctrl.mStateListener.onScrollStart();
				} else {
					ctrl.mStateListener.onScrollEnd();
				}
			}
		}

	}

	/**
	 * Notifies the ready listeners once when requested, then refreshes the canvas overlay.
	 */
	private static class ReadyNotificationHandler extends Handler {

		private final WeakReference<PDFViewCtrl> ctrlRef;

		ReadyNotificationHandler (final PDFViewCtrl ctrl) {
			ctrlRef = new WeakReference<>(ctrl);
		}

		@Override
		public void handleMessage (final Message msg) {
			final PDFViewCtrl ctrl = ctrlRef.get();
			if (ctrl != null) {
				if (ctrl.changeListeners != null && ctrl.needsLayout) {
					ctrl.needsLayout = false;
					for (ReadyListener readyListener : ctrl.changeListeners) {
						readyListener.onReady();
					}
				}
				ctrl.canvasOverlay.refresh();
			}
		}

	}

	/**
	 * The <code>PageChangeListener</code> interface allows application
	 * to be notified when the current page changes.
	 */
	public interface PageChangeListener {

		/**
		 * Called when the current page changes.
		 *
		 * @param oldPage the previous page.
		 * @param newPage the current page.
		 * @param scrollPhase phase in which the page has changed.
		 */
		void onPageChanged(int oldPage, int newPage, ScrollPhase scrollPhase);
	}

	/**
	 * Receives render results (annotation bitmaps, tiles and thumbnails) from native code.
	 */
	class RenderCallback {
		@SuppressLint("DefaultLocale")
		private void AnnotBitmapProc(PDFViewCtrl ctrl, int type, int[] data, int width, int height, int texture_type, int page_num, int annot_index, long id, long offset, long structure, int wordIndex, int xoff, int yoff, int sequence) {
			if (debugLogging) {
				Log.d("annotlayer", "operation: " + type);
				Log.d("annotlayer", String.format("w: %d, h: %d, pg: %d", width, height, page_num));
				Log.d("annotlayer", String.format("annot_index %d, key %d, x: %d, y: %d, xOff: %d, yOff: %d", annot_index, id, offset, structure, wordIndex, xoff));
			}

			// Types 128 to 132 change tiles that are already cached and carry no pixels. Every
			// other type delivers pixel data.
			if (type == 128) {
				if (!tileCache.acceptsSequence(sequence)) {
					// If the sequence does not match, the tiles have been redrawn
					return;
				}
				// pageLock guards every tileCache change, both here and in the pixel path below.
				pageLock.lock();
				try {
					tileCache.updateTileBounds(id, page_num,
							wordIndex, xoff,
							(int) offset, (int) structure,
							width, height);
				} catch (Exception e) {
					if (debugLogging) e.printStackTrace();
				} finally {
					pageLock.unlock();
				}
			} else if (type == 132) {
				if (!tileCache.acceptsSequence(sequence)) {
					// If the sequence does not match, the tiles have been redrawn
					return;
				}
				pageLock.lock();
				try {
					tileCache.updateTileSize(id, page_num, width);
				} catch (Exception e) {
					if (debugLogging) e.printStackTrace();
				} finally {
					pageLock.unlock();
				}
			} else if (type == 129) {
				removeTileProc(-1, id, page_num, sequence, 1);
			} else if (type == 130) {
				// Passing -1 for the id and the page leaves no filter on either, unlike 129, which
				// passes both.
				removeTileProc(-1, -1L, -1, sequence, 1);
			} else if (type == 131) {
				dispatchHandler.sendEmptyMessage(0);
				postInvalidate();
			} else {
				// While the view is being destroyed, results are dropped before any bitmap is
				// allocated.
				if (destroying) {
					if (debugLogging2) {
						logMessage(Log.INFO, String.format("Ignore annotation %d due to out of memory", annot_index), getCallerLine(false));
					} else {
						Log.e("PDFNet", String.format("Ignore annotation %d due to out of memory", annot_index));
					}
					return;
				}
				// While isPinchingFree() holds, results for pages in the visible range are
				// dropped. The range runs from firstVisiblePage2 to lastVisiblePage, both ends
				// included.
				if (isPinchingFree() && (page_num >= firstVisiblePage2 && page_num <= lastVisiblePage)) {
					return;
				}
				// An empty buffer counts as a failed allocation. A memory purge is requested and
				// nothing is cached.
				if (data == null || data.length == 0) {
					if (debugLogging2) {
						logMessage(Log.INFO, String.format("Null buffer, will invoke purge memory", annot_index), getCallerLine(false));
					} else {
						Log.e("PDFNet", "not enough memory to allocate the bitmap");
					}

					handler.requestUpdate();
					return;
				}

				Bitmap bitmap = null;
				PageBitmap page_bitmap = null;
				// Types 1 and 2 become ARGB_8888 bitmaps, reusing a pooled bitmap of the same size
				// when one exists. Types 3 and 4 keep the raw int array. For any other type both
				// stay null and still reach addTile.
				if (type == 1 || type == 2) {
					bitmap = ResourceManager.getInstance().getBitmap(width, height);
					if (bitmap == null) {
						try {
							bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
						}
						catch (OutOfMemoryError e) {
							if (debugLogging2) {
								logMessage(Log.INFO, "Can't create bitmap due to out of memory:" + annot_index, getCallerLine(false));
							} else {
								Log.e("PDFNet", "Can't create bitmap due to out of memory:" + annot_index);
							}
							handler.requestUpdate();
							return;
						}
					}
					else {
						// The stride equals width and the whole area is rewritten, so no pixels
						// from the bitmap's earlier use remain. This needs data.length of at least
						// width * height.
						bitmap.setPixels(data, 0, width, 0, 0, width, height);
					}

					page_bitmap = new PageBitmap(bitmap);
					// Left and top are wordIndex and xoff, extended by width and height. For
					// example, 10, 20 and 256x256 give (10,20)-(266,276).
					page_bitmap.setBounds(new android.graphics.Rect((int) (wordIndex + 0.5), (int) (xoff + 0.5), (int) (wordIndex + width + 0.5), (int) (xoff + height + 0.5)));
				}
				else if (type == 3 || type == 4) {
					page_bitmap = new PageBitmap(data);
					page_bitmap.setFlag(type == 4);
					// Here offset and structure give the origin, and wordIndex and xoff give the
					// extent. For example, 5, 7, 100 and 50 give (5,7)-(105,57).
					page_bitmap.setBounds(new android.graphics.Rect((int) offset, (int) structure, (int) (wordIndex + offset), (int) (xoff + structure)));
				}

				pageLock.lock();

				if (debugLogging) {
					Log.i("annotlayer", String.format("Got tile: page %d - index %d - sequence %d", page_num, annot_index, sequence));
				}

				try {
					Log.d("annotlayer", "addTile core w: " + width + " h:" + height);
					// Only types 2 and 4 are flagged as premultiplied.
					boolean is_premul = type == 2 || type == 4;
					tileCache.addTile(id, page_num, wordIndex, xoff, (int) offset, (int) structure, width, height, bitmap, page_bitmap, sequence, 1, is_premul, annot_index);
				}
				catch (Exception e) {
					if (debugLogging) e.printStackTrace();
				}
				catch (OutOfMemoryError e) {
					if (debugLogging2) {
						logMessage(Log.INFO, "Will invoke purge memory when batch of tiles is done", getCallerLine(false));
					} else {
						Log.e("PDFNet", "Will invoke purge memory when batch of tiles is done");
					}

					handler.requestUpdate();
				}
				finally {
					pageLock.unlock();
				}


				// This runs after the lock is released, even when addTile failed, and page_bitmap
				// may be null.
				if (listener != null) {
					listener.onActionResult(page_num, id, PageBitmap.unwrap(page_bitmap));
				}
			}
		}

		@SuppressLint("DefaultLocale")
		private void DeluxeCreateTileProc(PDFViewCtrl ctrl, int[] data, int width, int height, int len, int page_num, long id, long offset, int structure, int wordIndex, int xoff, int yoff, int sequence, int type, int sequence2) {
			if (destroying) {
				if (debugLogging2) {
					logMessage(Log.INFO, String.format("Ignore Tile %d due to out of memory", structure), getCallerLine(false));
				} else {
					Log.e("PDFNet", String.format("Ignore Tile %d due to out of memory", structure));
				}
				return;
			}
			// Type 3 delivers a thumbnail rather than a page tile.
			if (isPinchingFree() && type != 3 && page_num >= firstVisiblePage2 && page_num <= lastVisiblePage) {
				return;
			}
			if (data == null || data.length == 0) {
				if (debugLogging2) {
					logMessage(Log.INFO, String.format("Null buffer, will invoke purge memory", structure), getCallerLine(false));
				} else {
					Log.e("PDFNet", "not enough memory to allocate the bitmap");
				}

				handler.requestUpdate();
				return;
			}

			Bitmap bitmap = ResourceManager.getInstance().getBitmap(width, height);
			if (bitmap == null) {
				try {
					bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
				}
				catch (OutOfMemoryError e) {
					if (debugLogging2) {
						logMessage(Log.INFO, "Can't create bitmap due to out of memory:" + structure, getCallerLine(false));
					} else {
						Log.e("PDFNet", "Can't create bitmap due to out of memory:" + structure);
					}

					handler.requestUpdate();
					return;
				}
			}
			else {
				bitmap.setPixels(data, 0, width, 0, 0, width, height);
			}

			Rect media = null;
			Rect crop  = null;

			// Type 3 reads the page boxes under the document read lock. If reading fails, the
			// empty Rects created first are kept, so addThumbnail never receives null.
			if (type == 3) {
				boolean locked = false;
				try {
					media = new Rect();
					crop  = new Rect();
					lockDocumentRead();
					locked = true;
					Page page = getDoc().getPage(page_num);

					media = page.getMediaBox();
					crop = page.getBox(getPageBox());
				}
				catch (Exception e) {
				}
				finally {
					// Only release the read lock if it was acquired.
					if (locked) {
						unlockDocumentRead();
					}
				}
			}

			pageLock.lock();

			if (debugLogging) {
				Log.i("TILES", String.format("Got tile: page %d - id %d - sequence %d", page_num, structure, sequence2));
			}

			// The first tile seeds the cache sequence one below its own. For example, a sequence2
			// of 7 stores 6.
			if (!tileCache.initialized) {
				tileCache.initialized = true;
				tileCache.sequence = sequence2 - 1;
			}
			try {
				if (type == 3) {
					pageCache.addThumbnail(page_num, width, height, bitmap, media, crop);
					if (debugLogging) {
						Log.d(className, "received thumbnails for page: " + page_num);
					}
				}
				else {
					// The page entry keyed by yoff is created on demand before the tile is added.
					if(tileCache.getPage(yoff) == null){
						tileCache.createPage(yoff);
					}
					tileCache.addTileToPage(structure, page_num, id, offset, wordIndex, xoff, width, height, bitmap, sequence2);
				}
			}
			catch (Exception e) {
				if (debugLogging) e.printStackTrace();
			}
			catch (OutOfMemoryError e) {
				if (debugLogging2) {
					logMessage(Log.INFO, "Will invoke purge memory when batch of tiles is done", getCallerLine(false));
				} else {
					Log.e("PDFNet", "Will invoke purge memory when batch of tiles is done");
				}

				handler.requestUpdate();
			}
			finally {
				pageLock.unlock();
			}

			// Thumbnails only trigger a redraw. Page-rect bookkeeping runs only when sequence is
			// 0.
			if(type == 3) {
				postInvalidate();
			} else if (sequence == 0) {
				// bitmapLock guards pageRects, cachedPageList and mIsZoomedOut.
				bitmapLock.lock();
				try {
					mIsZoomedOut = true;
					android.graphics.Rect rect = pageRects.get(page_num);
					if (rect != null) {
						// While changeCollection exists and is not loaded, the rect is kept and
						// the page is queued in cachedPageList. Otherwise the rect goes back to
						// the pool, and the queue is emptied once no rects remain.
						if(	changeCollection != null && !changeCollection.isLoaded() ){
							cachedPageList.add(page_num);
						} else {
							RectPool.getInstance().recycle(rect);
							pageRects.remove(page_num);
							if (pageRects.size()==0) {
								cachedPageList.clear();
							}
						}
					}
				} finally {
					bitmapLock.unlock();
				}

				// Type 0 also sends message 1 to dispatchHandler.
				if (type == 0) {
					dispatchHandler.sendEmptyMessage(1);
				}

				postInvalidate();
			}

			if (debugLogging2 || debugLogging) {
				// Dividing by 1048576 turns bytes into whole MiB. For example, 3,500,000,000 bytes
				// logs as 3337MB.
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
				if (activityManager != null) {
					activityManager.getMemoryInfo(mi);
					if (debugLogging2) {
						logMessage(1, "available memory size: " + mi.availMem/1048576L + "MB, native heap allocated size: " + Debug.getNativeHeapAllocatedSize()/1048576L + "MB", getCallerLine(false));
					}
				}
				if (debugLogging) {
					Log.v("MemorySize", "available memory size: " + mi.availMem / 1048576L + "MB");
					Log.v("MemorySize", "native heap allocated size: " + Debug.getNativeHeapAllocatedSize() / 1048576L + "MB");
				}
			}
		}

		private void RemoveTileProc(final int page_num, final long id, final int type, final int sequence) {
			// This forwards with 0 as the last argument, while the annotation path passes 1.
			removeTileProc(page_num, id, type, sequence, 0);
		}

	}

	private static final String className;

}
