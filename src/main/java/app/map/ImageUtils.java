/*
 * Collects static image helpers. Some draw or transform bitmaps: circular masks, text bitmaps,
 * exact colour replacement and rotation. Others encode bitmaps or save them to files. Others
 * launch the camera, the gallery or an external crop activity. Those flows give the other app a
 * FileProvider uri under the packageName + ".provider" authority. They return the destination
 * path, which the caller must keep so it can read the result when the launched activity returns
 * with the given request code. On API 23 and above, the camera and gallery flows first check the
 * storage write permission.
 */
package app.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class ImageUtils {
    /**
     * Uses mkdir, so only the last folder level is created, and the method returns silently if
     * that fails. The image is saved as name + ".png"; PNG is lossless, so the quality value of
     * 100 has no effect.
     */
    public static void saveBitmap(Bitmap bitmap, String folder, String name) {
        File appDir = new File(folder);

        if(!appDir.exists() && !appDir.mkdir())
            return;
        File file = new File(appDir, name + ".png");

        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws an opaque circle and then the source with SRC_IN, so source pixels survive only inside
     * the circle. The radius is half the height, so a 250x250 input gets centre (125,125) and
     * radius 125.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so pixels outside the circle end with alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getHeight() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT breaks the output into lines of 76 characters.
        String imageString = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return imageString;
    }

    /**
     * The name is a dash-free random UUID in the app cache directory, and the data written is PNG.
     * Returns the path, or null if writing throws.
     */
    public static String saveBitmapToCache(Context context, Bitmap bitmap) {
        String path = context.getCacheDir() + "/" + UUID.randomUUID().toString().replace("-", "") + ".bmp";
        File file = new File(path);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The bitmap is the text-bounds width wide and 1.5 times the bounds height tall. The baseline
     * is placed at the bounds height, with centred alignment at half the width. For bounds of
     * 100x20 the bitmap is 100x30, and descenders fall into the lower 10 pixels. Empty text gives
     * width 0, and createBitmap rejects that.
     */
    public static Bitmap createTextBitmap(String text, float textSize, int color, Typeface typeface) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setAlpha(255);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), (int)(1.5 * bounds.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(text, bounds.width()/2, bounds.height(), paint);
        return bitmap;
    }

    /**
     * Same as createTextBitmap but only 1.2 times as tall: 100x20 bounds give 100x24, leaving less
     * room below the baseline.
     */
    public static Bitmap createTextBitmapCompact(String text, float textSize, int color, Typeface typeface) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setAlpha(255);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), (int)(1.2 * bounds.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawText(text, bounds.width()/2, bounds.height(), paint);
        return bitmap;
    }

    /**
     * Both int arguments are string resource ids whose values must parse with Color.parseColor,
     * for example "#FF0000". The drawable must be a BitmapDrawable, or the cast throws
     * ClassCastException.
     */
    public static Bitmap replaceColor(Context context, Drawable drawable, int oldColor, int newColor){

        String sOld = context.getResources().getString(oldColor);
        String sNew = context.getResources().getString(newColor);

        int iOld = Color.parseColor(sOld);
        int iNew = Color.parseColor(sNew);
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        return replacePixelColor(bitmap, iOld, iNew);
    }

    public static Bitmap replaceColorPair(Context context, Drawable drawable, int oldColor, int newColor){

        String sOld = context.getResources().getString(oldColor);

        int iOld = Color.parseColor(sOld);
        // newColor is already a color value, not a resource id
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        return replacePixelColor(bitmap, iOld, newColor);
    }

    /**
     * Compares full ARGB ints, so a pixel whose alpha or colour differs by one unit is left
     * unchanged. Works on a mutable ARGB_8888 copy, so the input bitmap is not modified.
     */
    public static Bitmap replacePixelColor(Bitmap bitmap,  int oldColor, int newColor) {
        Bitmap res = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        for(int x=0; x<res.getWidth(); x++) {
            for(int y=0; y<res.getHeight(); y++) {
                int pixel = res.getPixel(x, y);
                if(pixel == oldColor) {
                    res.setPixel(x, y, newColor);
                }
            }
        }
        return res;
    }

    /**
     * Reads the MediaStore DATA column of the first row. Returns an empty string if the query
     * gives no cursor. The cursor is closed in finally on every path.
     */
    public static String getFilePath(Context context, Uri uri) {
        String result = "";

        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri,  proj, null, null, null);

            if (cursor == null) {
                return result;
            }

            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString( columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The camera writes its full-size image to the returned path through the EXTRA_OUTPUT uri. The
     * result is delivered to the Fragment or Activity passed as parent. If parent is neither,
     * nothing is launched, but the path is still returned.
     */
    public static String startCamera(Activity activity, Object parent, int crop_camera_request_code) {
        final String path = createTempImagePath(activity);

        Intent photoCaptureIntent =
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile (activity,
                activity.getApplicationContext().getPackageName() + ".provider", new File(path)));

        if (parent instanceof Fragment) {
            ((Fragment) parent).startActivityForResult(photoCaptureIntent, crop_camera_request_code);
        }else if(parent instanceof Activity){
            ((Activity) parent).startActivityForResult(photoCaptureIntent, crop_camera_request_code);
        }
        return path;
    }

    /**
     * On API 23 and above without the permission, it requests it with request code 1 and returns
     * null, so the caller must start again after the grant. Below API 23, permissions are granted
     * at install time.
     */
    public static String startCameraWithPermission(Activity activity, Object parent, int crop_camera_request_code){
        if (Build.VERSION.SDK_INT >= 23) {
            int hasWriteContactsPermission = activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
                return startCamera(activity,parent, crop_camera_request_code);
            } else {
                activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return null;
            }
        } else {
            return startCamera(activity,parent, crop_camera_request_code);
        }
    }

    /**
     * Opens the external image picker; the chosen uri comes back in the result Intent for the
     * given request code.
     */
    public static void startGalleryPick(Object parent, int crop_gallery_request_code) {
        Intent photoPickerIntent =
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (parent instanceof Fragment) {
            ((Fragment) parent).startActivityForResult(photoPickerIntent, crop_gallery_request_code);
        }else if(parent instanceof Activity){
            ((Activity) parent).startActivityForResult(photoPickerIntent, crop_gallery_request_code);
        }
    }

    /**
     * Uses the same permission check as the camera flow, but with no return value. When permission
     * is missing, no picker is opened in this call.
     */
    public static void pickImageWithPermission(Activity activity, Object parent, int crop_gallery_request_code){
        if (Build.VERSION.SDK_INT >= 23) {
            int hasWriteContactsPermission = activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            } else {
                startGalleryPick(parent, crop_gallery_request_code);
            }
        } else {
            startGalleryPick(parent, crop_gallery_request_code);
        }
    }

    /**
     * EXIF data is read only on API 23 and lower; on newer versions the bitmap is returned
     * unchanged. Only the 90, 180 and 270 tags rotate it; flip and normal values leave it as is.
     * An IOException is printed, and the unrotated bitmap is returned.
     */
    public static Bitmap correctOrientation(Context context, Bitmap ORG, Uri path) {
        if (Build.VERSION.SDK_INT <= 23) {
            try {
                ExifInterface ei = new ExifInterface(ImageUtils.getFilePath(context, path));
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        ORG = rotateBitmap(ORG, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        ORG = rotateBitmap(ORG, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        ORG = rotateBitmap(ORG, 270);
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ORG;
    }

    /**
     * Loads like AvatarHelper.loadBitmap, with the same file-path fallback and orientation fix,
     * but without cropping or resizing.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri path) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), path);
        }
        catch (IOException e)
        {
            bitmap = BitmapFactory.decodeFile(path.getPath());
        }

        bitmap = correctOrientation(context, bitmap, path);
        return bitmap;
    }

    /**
     * The output keeps the source width and height, and the image is rotated about the centre of
     * that same frame. If OutOfMemoryError is thrown, dest is returned, which is null when the
     * copy itself failed.
     */
    public static Bitmap rotateBitmap(Bitmap main_image, double angle) {

        Bitmap dest = null;
        try {

            dest = main_image.copy(Bitmap.Config.ARGB_8888, true);
            // a mutable copy is needed for the Canvas

            dest.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(dest);
            Matrix matrix = new Matrix();

            matrix.setRotate((float) angle, (canvas.getWidth() / 2), canvas.getHeight()/ 2);
            canvas.drawBitmap(main_image, matrix, null);

            return dest;

        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
        }
        return dest;

    }

    /**
     * Builds a path in the app's external Downloads directory named packageName.uuid.jpg; no file
     * is created here.
     */
    public static String createTempImagePath(Context context) {
        String mImageFileLocation = "";
        mImageFileLocation = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                + "/"+context.getPackageName()+"."+ UUID.randomUUID().toString().replace("-", "")+".jpg";

        return mImageFileLocation;
    }

    /**
     * Asks an external crop activity for a 1:1, 512x512 JPEG written to destination. With
     * return-data false, the result is not put into the result Intent. Each activity that matches
     * the intent gets read and write access to destination, because it is a FileProvider uri.
     */
    public static Intent createCropIntent(Context context, Uri path, Uri destination){
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(path , "image/*");
        // set crop properties
        cropIntent.putExtra("crop", "true");
        // indicate aspect ratio
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        // indicate output X and Y
        cropIntent.putExtra("outputX", 512);
        cropIntent.putExtra("outputY", 512);
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.name());
        cropIntent.putExtra("output", destination);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, destination, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return cropIntent;
    }

    /**
     * Resolves the picked uri to a file path, inserts that file into MediaStore to get a content
     * uri, and starts the crop into a new temp path. It returns that path. On any exception it
     * shows a short toast and returns null.
     */
    public static String cropPickedImage(Activity activity, Object parent, Intent data, int crop_gallery_request_code) {
        try
        {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = activity.getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imgDecodableString = cursor.getString(columnIndex);
            cursor.close();

            // insertImage returns the new entry's content uri as a string, which Uri.parse turns
            // into the crop source.
            String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                    imgDecodableString, "Title", null);

            String destPath = createTempImagePath(activity);
            Uri destination = FileProvider.getUriForFile (activity,
                    activity.getApplicationContext().getPackageName() + ".provider"
                    , new File(destPath));

            if (parent instanceof Fragment) {
                ((Fragment) parent).startActivityForResult
                        (createCropIntent(activity, Uri.parse(path), destination)
                                , crop_gallery_request_code);
            }else if(parent instanceof Activity){
                ((Activity) parent).startActivityForResult
                        (createCropIntent(activity, Uri.parse(path), destination)
                                , crop_gallery_request_code);
            }

            return destPath;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(activity, "خطا در بارگذاری تصویر", Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Same flow as cropPickedImage, but starting from a file path instead of a picker result.
     */
    public static String cropImageFromPath(Activity activity, Object parent, String path, int crop_gallery_request_code) {
        try
        {
            String insertedPath = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                    path, "Title", null);

            String destPath = createTempImagePath(activity);
            Uri destination = FileProvider.getUriForFile (activity,
                    activity.getApplicationContext().getPackageName() + ".provider"
                    , new File(destPath));

            if (parent instanceof Fragment) {
                ((Fragment) parent).startActivityForResult
                        (createCropIntent(activity, Uri.parse(insertedPath), destination)
                                , crop_gallery_request_code);
            }else if(parent instanceof Activity){
                ((Activity) parent).startActivityForResult
                        (createCropIntent(activity, Uri.parse(insertedPath), destination)
                                , crop_gallery_request_code);
            }

            return destPath;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(activity, "خطا در بارگذاری تصویر", Toast.LENGTH_SHORT).show();
        }
        return null;
    }
}
