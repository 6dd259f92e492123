/*
 * Shows one image per view, choosing among a bundled asset, a placeholder, and a cached or freshly
 * downloaded file sized to the view. setImageWithName stores a partial key and waits, through a
 * one-shot pre-draw listener if needed, for the measured size. preLoadImage then builds the full
 * cache key, shows a cached file or a placeholder, and calls loadImage to download on a background
 * thread. Downloads are saved in the app cache directory under that key, and
 * MainFragmentActivity.loadingMap allows one download per key. setImageWithURL and loadStaticMap
 * fetch a remote image without the disk cache.
 */
package com.dorvidex.customclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.dorvidex.newgraphics.MainFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class ReusedImageView extends ImageView implements Serializable {
    private static final long serialVersionUID = -8692198886913352224L;
    private String photoToLoad;
    /**
     * Names at the root of the app's assets, read once on the first setImageWithName call and
     * shared by every instance; a listed name is shown from assets while its download runs.
     */
    static List<String> assetsArray;
    /**
     * Read when the key is built, so it must be set before loading; it adds "&bw=1" to the cache
     * key and is passed to setupImageURL, so the two variants of a name get separate files.
     */
    public boolean isBlackWhite;
    //Holds the partial "url=...&w=" key until the view size is known, then the full cache key (or the address given to setImageWithURL)
    private String imageIdentifier;
    private boolean rounded;
    
    /**
     * Both stay -1 until a pre-draw callback stores the measured size; after that,
     * setImageWithName loads straight away with these values.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    CustomBroadCastReceiver messageReceiver = null;
    /**
     * The one listener waiting for measurement, or null; it is replaced when a new name arrives
     * first and removed on detach.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    public ReusedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ReusedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReusedImageView(Context context) {
        super(context);
    }

    public void setImageWithName(String incomingImageName) {
        setImageWithName(incomingImageName, -1);
    }

    public void setImageWithName(String incomingImageName, int placeholderDrawable) {
        setImageWithName(incomingImageName, placeholderDrawable, false);
    }

    /**
     * Setting both keys to "" means the next setImageWithName call fails the contains check and is
     * not skipped as a repeat.
     */
    public void setLocalImage(int resourceInt){
        imageIdentifier = "";
        photoToLoad = "";
        this.setImageResource(resourceInt);
    }

    /**
     * A request is skipped when the current key already contains "url=<encoded name>&w="; the
     * trailing "&w=" keeps "a" from matching "ab". A null name becomes "", which sets a
     * placeholder but starts no download. Exceptions, including those from the asset listing, are
     * swallowed.
     */
    public void setImageWithName(String incomingImageName, int placeholderDrawable, boolean roundedCorners) {
        String imageName = incomingImageName;
        if(imageName==null)
            imageName = "";
        rounded = roundedCorners;
        try {
            String identifier = "url=" + URLEncoder.encode(imageName, "UTF-8") + "&w=";
            if(imageIdentifier==null || !imageIdentifier.contains(identifier)) {
                if (assetsArray==null) {
                    assetsArray = Arrays.asList(getContext().getResources().getAssets().list(""));
                }

                // Storing the partial key makes a repeat call before measurement a no-op. The
                // partial key lacks "&h=", so it never equals the full key and preLoadImage always
                // continues after this.
                imageIdentifier = identifier;

                if (imageHeight!=-1 && imageWidth!=-1) {
                    preLoadImage(imageName, placeholderDrawable);
                }
                else {
                    // Only the latest name waits for measurement; removing the older listener
                    // keeps it from loading a stale name.
                    if (preDrawListener!=null) {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                    }
                    //Wait until the view is measured before loading
                    final String imageNameFinal = imageName;
                    preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removing itself first keeps it from firing on every frame; a
                            // zero-sized view loads nothing.
                            getViewTreeObserver().removeOnPreDrawListener(this);
                            preDrawListener = null;
                            try {
                                imageWidth = ReusedImageView.this.getMeasuredWidth();
                                imageHeight = ReusedImageView.this.getMeasuredHeight();
                                if (imageWidth>0 && imageHeight>0) {
                                    preLoadImage(imageNameFinal, placeholderDrawable);
                                }
                            }
                            catch (Exception e) {}
                            return true;
                        }
                    };
                    this.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * For a 300x200 CENTER_CROP view, name "a.png" gives the key
     * "url=a.png&w=300&h=200&aspect_type=fill"; other scale types give "fit". Nothing happens when
     * this equals the current key, ignoring case. Because it sets the image directly, it must run
     * on the UI thread.
     */
    public void preLoadImage(String imageName, int placeholderDrawable) {
            try {
                String scaleTypeString = "fit";
                if (getScaleType()==ScaleType.CENTER_CROP) {
                    scaleTypeString = "fill";
                }

                String identifier = "url=" + URLEncoder.encode(imageName, "UTF-8") + "&w="+imageWidth + "&h="+imageHeight+"&aspect_type="+scaleTypeString;
                if (isBlackWhite) {
                    identifier += "&bw=1";
                }
                photoToLoad = UniversalMethods.setupImageURL(imageName, imageWidth, imageHeight, scaleTypeString, isBlackWhite);
                
                if(imageIdentifier==null || !imageIdentifier.equalsIgnoreCase(identifier)) {
                    imageIdentifier = identifier;

                    File cachedPhoto = new File(getContext().getCacheDir(), imageIdentifier);
                    if (cachedPhoto.exists()) {
                        // Once the file exists, any loading marker for the key is cleared, so a
                        // later loadImage can start a fresh download if the file is removed.
                        MainFragmentActivity.loadingMap.remove(imageIdentifier);
                        if (cachedPhoto.length()>10) { //Smaller files are treated as failed downloads
                            if (rounded) {
                                setImageBitmap(getRoundedCornerBitmap(BitmapFactory.decodeFile(cachedPhoto.getAbsolutePath()), imageWidth, false));
                            }
                            else {
                                setImageBitmap(BitmapFactory.decodeFile(cachedPhoto.getAbsolutePath()));
                            }
                            // A usable cached file ends the load with no network request. A file
                            // of 10 bytes or fewer falls through to the placeholder, and loadImage
                            // deletes it and fetches it again.
                            return;
                        }
                    }

                    //ITS NOT LOADED YET
                    if (assetsArray.contains(imageName)) {
                        setImageBitmap(createBitmapFromAsset(getContext(), imageName, imageWidth, imageHeight));
                    }
                    else if (placeholderDrawable!=-1)
                    {
                        if (rounded) {
                            // The menu placeholder is chosen per business; the id comes from the
                            // hosting MainFragmentActivity and stays "" for any other context.
                            // Passing true makes getRoundedCornerBitmap skip rescaling.
                            if (placeholderDrawable==UniversalMethods.getMenuPlaceholderInt()) {
                                String businessId = "";
                                try {
                                    businessId = ((MainFragmentActivity)getContext()).business.theId;
                                }
                                catch (Exception e) {}
                                setImageBitmap(getRoundedCornerBitmap(UniversalMethods.loadPlaceholder(getContext(), UniversalMethods.getMenuPlaceholderName(businessId), businessId), imageWidth, true));
                            }
                            else {
                                setImageBitmap(getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), placeholderDrawable), imageWidth, false));
                            }
                        }
                        else {
                            if (placeholderDrawable==UniversalMethods.getMenuPlaceholderInt()) {
                                String businessId = "";
                                try {
                                    businessId = ((MainFragmentActivity)getContext()).business.theId;
                                }
                                catch (Exception e) {}
                                setImageBitmap(UniversalMethods.loadPlaceholder(getContext(), UniversalMethods.getMenuPlaceholderName(businessId), businessId));
                            }
                            else {
                                setImageResource(placeholderDrawable);
                            }
                        }
                    }
                    else {
                        // With no placeholder (-1), the image is cleared so the previous name's
                        // picture does not stay visible.
                        setImageResource(android.R.color.transparent);
                    }
                    
                    if (imageName.length()>0) {
                        loadImage();
                    }
                }
            }
            catch (Exception e) {
                Timber.d(e, "ERROR PRELOADING");
            }
    }

	/**
	 * The request string and cache key are captured now, so rebinding the view later cannot change
	 * which file this thread reads or writes. The context must be an Activity, because results are
	 * posted with runOnUiThread.
	 */
	public void loadImage() {
        final String actualImageIdentifier = photoToLoad;
        final String currentImageIdentifier = imageIdentifier;

		Thread imageFetchThread = new Thread(new Runnable() {
			  @Override
			  public void run() {

                  messageReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getContext(), messageReceiver);
								InputStream input = null;

                  final File cachedPhoto = new File(getContext().getCacheDir(), currentImageIdentifier);
                  if (cachedPhoto.exists()) {
                      MainFragmentActivity.loadingMap.remove(currentImageIdentifier);
                      if (cachedPhoto.length()>10) { //Smaller files are treated as failed downloads
                          ((Activity) getContext()).runOnUiThread(new Runnable() {
                              public void run() {
                                  if (rounded) {
                                      setImageBitmap(getRoundedCornerBitmap(BitmapFactory.decodeFile(cachedPhoto.getAbsolutePath()), imageWidth, false));
                                  } else {
                                      setImageBitmap(BitmapFactory.decodeFile(cachedPhoto.getAbsolutePath()));
                                  }
                              }
                          });
                      } else {
                          // Deleting the undersized file makes the existence check below treat it
                          // as missing and download it again.
                          cachedPhoto.delete();
                      }
                  }
                  if (!cachedPhoto.exists()) {
                      // Every view waiting on this key attaches a receiver, but putIfAbsent
                      // returns null only for the first caller. Only that caller downloads; the
                      // others wait for the broadcast.
                      messageReceiver = CustomBroadCastReceiver.createAttachBroadcastReceiver(messageReceiver, getContext(), ReusedImageView.this, "ReusedImageView", currentImageIdentifier);
                      if (MainFragmentActivity.loadingMap.putIfAbsent(currentImageIdentifier, "loading")==null) {
                          OutputStream output = null;
                          // Bytes go to "<key>.part" and are renamed only when complete, so the
                          // key's own file is not read half written.
                          File partialPhoto = new File(getContext().getCacheDir(), currentImageIdentifier + ".part");
                          try {
                          			     input = new URL(UniversalMethods.getImagesURL(actualImageIdentifier) + actualImageIdentifier).openStream();
                                     output = new FileOutputStream(partialPhoto);
                                     byte data[] = new byte[2048];
                          			     int count;
                          			     int totalCount = 0;
                          			     while ((count = input.read(data)) != -1) {
                                         output.write(data, 0, count);
                                         totalCount+=count;
                          			     }

                              if (totalCount<=10) { //Didn't actually get anything usable...
                                  MainFragmentActivity.loadingMap.remove(currentImageIdentifier);
                                  partialPhoto.delete();
                              }
                              else {
                                  // The broadcast action is the cache key, the same key given when
                                  // the receiver was attached; it is sent on the UI thread.
                                  partialPhoto.renameTo(cachedPhoto);
                                  ((Activity) getContext()).runOnUiThread(new Runnable() {
                                      public void run() {
                                          LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(currentImageIdentifier));
                                      }
                                  });
                              }

                                  } catch (Exception e) {
                                      // Dropping the partial file and the marker on any failure
                                      // lets another request retry.
                                      partialPhoto.delete();
                                      MainFragmentActivity.loadingMap.remove(currentImageIdentifier);
                                      Timber.d(e, "REUSE: FAILED TO DOWNLOAD IMAGE TO DISK");
                                  }
                                  finally {
                                   if (input!=null) {
                                       try {
                                           input.close();
                                       } catch (Exception e) {
                                       }
                                   }
                                   if (output!=null) {
                                       try {
                                           output.close();
                                       } catch (Exception e) {
                                       }
                                  }
                              }
                      }
                  }
			}
		});
		imageFetchThread.start();
	}

	/**
	 * The URL itself serves as the key, so a repeat of the current URL (ignoring case) is skipped.
	 * Decoding runs off the UI thread, and a result is shown only if the key still matches;
	 * failures are swallowed and leave the current image.
	 */
	public void setImageWithURL(String imageURL) {
        final String url = imageURL;
		if(imageIdentifier==null || !imageIdentifier.equalsIgnoreCase(imageURL)) {
			imageIdentifier = imageURL;
			Thread imageFetchThread = new Thread(new Runnable() {
			  @Override
			  public void run() {
								InputStream input = null;
								try {
									      input = new URL(url).openStream();
                          final Bitmap theBitmap = BitmapFactory.decodeStream(input);
                      ((Activity) getContext()).runOnUiThread(new Runnable() {
                          public void run() {
                              if (url.equalsIgnoreCase(imageIdentifier)) {
                                  setImageBitmap(theBitmap);
                              }
                          }
                      });
								} catch (Exception e) {
								}
								finally {
									if (input!=null) {
										try {
											input.close();
										} catch (Exception e) {
										}
									}
								}
			  }
			});
			imageFetchThread.start();
		}
	}
	
	/**
	 * Waits for the first pre-draw so the requested map size matches the measured view; for
	 * example, a 400x300 view asks for "400x300". A non-null address is URL-encoded and used as
	 * both centre and marker; otherwise latitude and longitude are used as given.
	 */
	public void loadStaticMap(final String address, final String latitude, final String longitude) {
		ViewTreeObserver viewTreeObserver = getViewTreeObserver();
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		@Override
			public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
				int viewWidth = 0;
				int viewHeight = 0;
				try {
					viewWidth = ReusedImageView.this.getMeasuredWidth();
					viewHeight = ReusedImageView.this.getMeasuredHeight();
					String urlString = "";
					if (address!=null) {
						String addressEncoded = URLEncoder.encode(address, "UTF-8");
						urlString = "http://maps.googleapis.com/maps/api/staticmap?center="+addressEncoded+"&zoom=15&size="+viewWidth+"x"+viewHeight+"&sensor=true&markers=color:red|"+addressEncoded;
					}
					else {
						urlString = "http://maps.googleapis.com/maps/api/staticmap?center="+latitude+","+longitude+"&zoom=15&size="+viewWidth+"x"+viewHeight+"&sensor=true&markers=color:red|"+latitude+","+longitude;
					}
					ReusedImageView.this.setImageWithURL(urlString);
				}
				catch (Exception e) { }
				return true;
			}
		});
	}

	// Crop bitmap to a circle
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int incomingRadius, boolean isMenuPlaceholder) {
      // Returns null for a null bitmap or on any error. incomingRadius is used as the side of the
      // square output.
      if (bitmap!=null) {
          try {
              float targetSize = incomingRadius;
              int actualWidth = bitmap.getWidth();
              int actualHeight = bitmap.getHeight();

              // Example: a 400x300 bitmap with incomingRadius 150 gives shrinkRatio 300/150 = 2,
              // so the thumbnail is 200x150 and its shorter side equals the target. Menu
              // placeholders and bitmaps already at that size keep their own width, unscaled.
              float shrinkRatio = (float)Math.min(bitmap.getWidth(), bitmap.getHeight()) / targetSize;
              Bitmap temporaryBitmap = bitmap;
              int radius = (int)targetSize;
              if (!isMenuPlaceholder && (bitmap.getWidth() != radius || bitmap.getHeight() != radius)) {
                  temporaryBitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) (bitmap.getWidth() / shrinkRatio), (int) (bitmap.getHeight() / shrinkRatio));
                  actualWidth = (int) (bitmap.getWidth() / shrinkRatio);
                  actualHeight = (int) (bitmap.getHeight() / shrinkRatio);
              }
              else {
                  radius = bitmap.getWidth();
              }

              Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
              Canvas canvas = new Canvas(output);

              final Paint paint = new Paint();
              // Continuing the example, xShift = (200-150)/2 = 25 and yShift = 0, so source
              // (25,0)-(175,150) fills the 150x150 output.
              final int xShift = (actualWidth - radius) / 2;
              final int yShift = (actualHeight - radius) / 2;
              final Rect rect = new Rect(xShift, yShift, radius + xShift, radius + yShift);
              final Rect rectF = new Rect(0, 0, radius, radius);

              paint.setAntiAlias(true);
              paint.setFilterBitmap(true);
              paint.setDither(true);
              canvas.drawARGB(0, 0, 0, 0);
              paint.setColor(Color.parseColor("#BAB399"));
              canvas.drawCircle(radius / 2, radius / 2, radius / 2, paint);
              // SRC_IN keeps bitmap pixels only where the circle was drawn, so only the circle's
              // coverage matters, not its colour.
              paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
              canvas.drawBitmap(temporaryBitmap, rect, rectF, paint);
              return output;
          }
          catch (Exception e) {}
      }
		return null;
	}
	
	public static Bitmap createBitmapFromAsset(Context incomingContext, String assetPath, int viewWidth, int viewHeight) {
        Context localContext = incomingContext;
		InputStream stream = null;
        try {
        		stream = localContext.getAssets().open(assetPath);

        		//Determine image size
        		BitmapFactory.Options sfOptions = new BitmapFactory.Options();
            sfOptions.inJustDecodeBounds = true;
            // This pass reads only the dimensions, which consumes the stream; that is why it is
            // reopened before the real decode.
            BitmapFactory.decodeStream(stream, null, sfOptions);

            // Sizes by whichever dimension differs more from the view, with ties going to height.
            Boolean sizeByHeight = (Math.abs(sfOptions.outHeight-viewHeight)>=Math.abs(sfOptions.outWidth-viewWidth));
            
            int totalPixels = sfOptions.outHeight * sfOptions.outWidth;
            
            //Assuming 2 bytes per pixel, large images are subsampled by a power of two
            int value = 1;
            // Example: a 2000x1000 asset for a 500x400 view differs by 1500 in width and 600 in
            // height, so width is used. 2000/500 = 4, and floor(log2 4) = 2 gives inSampleSize 4.
            // Assets under 40000 pixels decode at full size. An integer ratio of 0 yields 0, which
            // BitmapFactory treats like 1.
            if ((totalPixels*2) >= 80000) {
                if (sizeByHeight) {
                    value = (int)Math.pow(2, Math.floor(Math.log( ((double)(sfOptions.outHeight/viewHeight)))/Math.log(2)));
                }
                else {
                    value = (int)Math.pow(2, Math.floor(Math.log( (sfOptions.outWidth/viewWidth))/Math.log(2)));
                }
            }

        		sfOptions.inSampleSize = value;
            sfOptions.inJustDecodeBounds = false;
            stream.close();
            stream = localContext.getAssets().open(assetPath);
            Bitmap toReturn = BitmapFactory.decodeStream(stream, null, sfOptions);
            stream.close();
            return toReturn;
        } catch (IOException e) {
        		if (stream!=null) {
        			try {
	        			stream.close();
        			}
        			catch (Exception ez) {}
        		}
        }
        return null;
	}

    /**
     * Clearing imageIdentifier only when a listener was still pending lets that same name be
     * requested again after reattaching, since its load never got past measurement.
     */
    @Override
    protected void onDetachedFromWindow() {

        messageReceiver = CustomBroadCastReceiver.detachBroadcastReceiver(getContext(), messageReceiver);
        if (preDrawListener!=null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            preDrawListener = null;
            imageIdentifier = null;
        }

        super.onDetachedFromWindow();
    }
}
