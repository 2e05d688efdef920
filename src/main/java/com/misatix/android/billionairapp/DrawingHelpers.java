/*
 * Builds note images: a sheet template is recolored by hue, saturation and age, optionally
 * combined with a user photo, stacked with up to two more sheets, then overlaid with freehand
 * strokes and laid-out text. Files for sheet notes flow from renderAndSaveNoteAndPreview to
 * renderBotherMeNote, which calls getSheetBitmap per sheet (getColoredBitmap, then one photo or
 * mask helper), then drawPaths and renderTextOnIt on the top sheet's transform. Photo-only and
 * video notes skip rendering and write files from the stored media directly. Every size and
 * position is stored in a 458-wide master space and scaled by canvas width / 458. Most failures
 * are caught and printed, leaving a null, partial or unchanged bitmap.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.misatix.android.billionairapp.DataAdapter.BotherMeNoteInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

@SuppressLint("ServiceCast")
public class DrawingHelpers
{

    /**
     * Each row describes one sheet template as a drawable plus six integers; this class reads only
     * the row count, through numOfSheetTypes.
     */
    static final int[][] templates =
        { { R.drawable.note, 0, 58, 11, 14, 418, 364 }, };
    /**
     * Derived from the template table, so it follows the number of rows; with one row it is 1.
     */
    public static final int numOfSheetTypes = templates.length;
    /**
     * Reference sheet size; the width 458 is the divisor of every density ratio here (strokes,
     * fonts, photo centers, text area). Example: a 916-pixel-wide canvas gives ratio 2.
     */
    static final int[] masterSize =
        { 458, 407 };
    /**
     * Parallel per-font tables indexed by a note's font type. A null name means the platform
     * default typeface, and index 0 is the only built-in entry, so any larger font type is treated
     * as a custom font file.
     */
    static final String[] typeFace =
        { null };
    static final String[] fontName =
        { "system default" };
    /**
     * Line spacing multiplier passed to StaticLayout for each built-in font; font types past the
     * table use 1.
     */
    static final float[] lineSpaceMult =
        { 0.95f };
    /**
     * Upward text shift per built-in font, in units of 1/30 of the font size; with 6 and a 20 px
     * font the text moves up 6*20/30 = 4 px in integer math.
     */
    static final int[] lineSpaceAdd =
        { 6 };

    /**
     * One stroke segment in 458-wide master coordinates; Serializable so instances can go through
     * Java object serialization.
     */
    public static class Line implements Serializable
    {
        public float x0, y0, x1, y1;

        public Line(float x0, float y0, float x1, float y1)
        {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
        }
    }

    /**
     * Ordered segments of one stroke sharing a color and a width in master units, 8 by default.
     */
    public static class DrawingPath implements Serializable
    {
        public ArrayList<Line> lines = new ArrayList<Line>();
        int paintColor = Color.BLACK;
        float paintStrokeWidth = 8;
    }

    /* Draw a list of paths to canvas
     */
    public static void drawPaths(Canvas canvas, ArrayList<DrawingPath> paths,
                                 float ageInDays, boolean antialiasing)
    {
        // Each path gets a fresh paint, so the color and width of one stroke do not carry into the
        // next.
        for (DrawingPath path : paths)
        {
            Paint p = getDefaultPaint();

            float strokeWidth = path.paintStrokeWidth;

            // Scale stroke to current density.
            if (canvas.getWidth() != masterSize[0] && antialiasing)
            {
                // Applied only with antialiasing on. Example: on a 916-wide canvas the stored
                // width 8 becomes 8*916/458 = 16.
                strokeWidth *= (float) canvas.getWidth() / (float) masterSize[0];
            }

            p.setStrokeWidth(strokeWidth);

            if (antialiasing)
            {
                p.setAntiAlias(true);
            }

            // Age exactly zero keeps the stored color; any other age goes through getAgedColor.
            if (ageInDays != 0)
            {
                p.setColor(getAgedColor(path.paintColor, ageInDays));
            }
            else
            {
                p.setColor(path.paintColor);
            }

            for (Line line : path.lines)
            {
                // The stored Line objects themselves receive the scaled values, so the caller's
                // paths hold canvas coordinates afterwards. Both axes use the width ratio, which
                // keeps the aspect ratio.
                if (canvas.getWidth() != masterSize[0] && antialiasing)
                {
                    line.x0 *= (float) canvas.getWidth() / (float) masterSize[0];
                    line.x1 *= (float) canvas.getWidth() / (float) masterSize[0];
                    line.y0 *= (float) canvas.getWidth() / (float) masterSize[0];
                    line.y1 *= (float) canvas.getWidth() / (float) masterSize[0];
                }
                // Length of the scaled segment; segments shorter than one pixel, such as a single
                // tap, are drawn as a point, which the round cap turns into a dot of stroke width.
                final float distance =
                    (float) Math.sqrt((line.x0 - line.x1) * (line.x0 - line.x1)
                        + (line.y0 - line.y1) * (line.y0 - line.y1));
                if (distance < 1)
                    canvas.drawPoint(line.x0, line.y0, p);
                else
                    canvas.drawLine(line.x0, line.y0, line.x1, line.y1, p);
            }
        }
    }

    /**
     * Shared baseline for strokes: round joins and caps let consecutive segments of a path meet
     * without gaps or corners; callers then set width, color and antialiasing.
     */
    public static Paint getDefaultPaint()
    {
        Paint p = new Paint();
        p.setDither(true);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(8);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        return p;
    }

    /* Create and save actual image (as PNG file) and image preview (as PNG file)
     * using specified database data.
     */
    public static Bitmap renderAndSaveNoteAndPreview(Context context, DataAdapter dbAdapter, BotherMeNoteInfo note)
    {
        // Single-element array so the sheet branch can reuse renderBotherMeNote, which takes a
        // stack of notes.
        BotherMeNoteInfo[] notes =
            { note };
        // Photo-only note with no sheet: both files come straight from the stored photo without
        // rendering. Branch order matters, since a sheetless note with a photo never reaches the
        // video check.
        if (note.getSheetType() == -1 && note.hasPhoto())
        {
            // Decoded from the photo file with argument 500 for the preview file; a failed write
            // is only printed.
            Bitmap photo =
                App.decodeFile(dbAdapter.getDataPath() + File.separator
                    + DataAdapter.getPhotoFileName(note.getId()), 500);
            // First, create and save preview
            {
                FileOutputStream out = null;
                try
                {
                    out =
                        dbAdapter.openPreviewFileOutput(note.getId());
                    // If decoding gave null, compress throws and is caught like a write failure.
                    photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                catch (Exception e)
                {
                    // Unable to create file
                    System.out.println("renderAndSaveNoteAndPreview3(): " + e);
                }
                finally
                {
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {
                            // Unable to close stream
                        }
                    }
                }
            }
            // Then, create and save bitmap
            {
                // Second decode, with argument 96, goes to the result file and is the bitmap
                // handed back to the caller.
                Bitmap thumb =
                    App.decodeFile(dbAdapter.getDataPath() + File.separator
                        + DataAdapter.getPhotoFileName(note.getId()), 96);
                FileOutputStream out = null;
                try
                {
                    out =
                        dbAdapter.openResultFileOutput(note.getId());
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                catch (Exception e)
                {
                    // Unable to create file
                    System.out.println("renderAndSaveNoteAndPreview4(): " + e);
                }
                finally
                {
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {
                            // Unable to close stream
                        }
                    }
                }
                return thumb;
            }
        }

        else if (note.hasVideo())
        {
            // Video notes keep their thumbnail in the preview file. An existing non-empty one is
            // reused and the method returns null, so callers get a bitmap only when a thumbnail
            // was just made.
            String thumbNailName =
                DataAdapter.getPreviewFileName(note.getId());
            File thumbNailFile =
                new File(
                    dbAdapter.getDataPath()
                        + File.separator + thumbNailName);
            if (thumbNailFile.exists() && thumbNailFile.length() > 0)
            {
                return null;
            }
            // The video is stored under the photo file name.
            String vidfilename =
                dbAdapter.getDataPath()
                    + File.separator
                    + DataAdapter.getPhotoFileName(note.getId());
            File vidFile = new File(vidfilename);
            if (vidFile.exists())
            {
                // MINI_KIND asks the platform for its medium-size frame thumbnail.
                Bitmap thumb =
                    ThumbnailUtils.createVideoThumbnail(vidfilename,
                        MediaStore.Video.Thumbnails.MINI_KIND);

                FileOutputStream out = null;

                try
                {
                    out =
                        new FileOutputStream(thumbNailFile);
                    // Saved as JPEG at quality 90, unlike the PNG files of the other branches.
                    thumb.setDensity(240);
                    thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e2)
                        {
                            // Unable to close stream
                        }
                    }
                    // A failed write deletes the file, so a partly written thumbnail is not
                    // accepted by the existence check above on the next call.
                    thumbNailFile.delete();
                }
                // Returned even when saving failed.
                return thumb;
            }
            else 
            {
                return null;
            }
        }
        // Notes without a sheet are not rendered
        else if (note.getSheetType() == -1)
        {
            return null;
        }
        // Full-size render of this note alone on a transparent background (whiteBackground false);
        // null covers an unavailable template or a failed allocation.
        Bitmap finalBitmap = renderBotherMeNote(context, dbAdapter, notes, false);
        if (finalBitmap == null)
        {
            return null;
        }
        // First, save actual image
        FileOutputStream out = null;
        try
        {
            out =
                dbAdapter.openResultFileOutput(note.getId());
            // The result file holds the full render at template resolution; PNG ignores the
            // quality argument and keeps alpha.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e)
        {
            // Unable to create file
            System.out.println("renderAndSaveNoteAndPreview1(): " + e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // Unable to close stream
                }
            }
        }
        // Then, create reduced size of it, 96x85 dp
        Bitmap preview =
            Bitmap.createScaledBitmap(finalBitmap, (int) (96 * context
                .getResources().getDisplayMetrics().density),
                (int) (85 * context.getResources().getDisplayMetrics().density), false);
        // Finally, save preview
        out =
            null;
        // The preview above is 96x85 dp converted to pixels and truncated, ignoring the sheet's
        // aspect ratio: at density 1.5 it is 144x127, since 85*1.5 = 127.5.
        try
        {
            out =
                dbAdapter.openPreviewFileOutput(note.getId());
            preview.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e)
        {
            // Unable to create file
            System.out.println("renderAndSaveNoteAndPreview2(): " + e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // Unable to close stream
                }
            }
        }
        // The preview, not the full render, is returned, and it is returned even if either write
        // failed.
        return preview;
    }

    /**
     * Fades a color toward white and lowers its alpha linearly with age. Example: black at 10 days
     * gives multiplier 64.3, so each channel becomes 255 - 255*64.3/100 = 91 and alpha
     * 255*85.7/100 = 218. The RGB formula stays within 0..255 for ages from 0 to about 28 days,
     * where 100 - 3.57*age reaches zero.
     */
    public static int getAgedColor(int color, float ageInDays)
    {
        // Increase awfulness of note
        double agingMultiplier = 100 - ageInDays * 3.57;
        // Finally, alter a, r, g, b channels using aging multiplier
        return Color.argb(
            (int) (Color.alpha(color) * (100 - ageInDays * 1.43) / 100),
            (int) ((255 - ((255 - Color.red(color)) * agingMultiplier) / 100)),
            (int) ((255 - ((255 - Color.green(color)) * agingMultiplier) / 100)),
            (int) ((255 - ((255 - Color.blue(color)) * agingMultiplier) / 100)));
    }

    /**
     * Recolors a template pixel by pixel through an integer HSV model. Returns the source when it
     * is null or when hue is 0 without solid color; on any error, including running out of memory,
     * returns what was built so far, or the source if the allocation itself failed.
     */
    public static Bitmap getColoredBitmap(Bitmap b, int hue, boolean makeSolidColor, int targetSaturation, float ageInDays)
    {
        if (b == null || (hue == 0 && !makeSolidColor))
        {
            // Just return source bitmap if it's null or can't offer any colored pixels.
            return b;
        }
        int w = b.getWidth();
        int h = b.getHeight();
        Bitmap hueAdjustedBitmap = b;

        /* Current sheet may offer some colored pixels. Those may be of 0,255,255;
         * 255,255,0; 255,0,255 and combinations of them. In this case, we can adjust
         * their hue value and make them look totally different.
         */
        try
        {
            // Convert every pixel from ARGB to HSV by hand
            hueAdjustedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Columns outer, rows inner; every pixel of the new bitmap is written, so no area
            // keeps its initial transparent value.
            for (int i = 0; i < w; i++)
            {
                for (int j = 0; j < h; j++)
                {
                    int c = b.getPixel(i, j);
                    // Alpha
                    int a = (c >> 24) & 0xFF;
                    // Red
                    int r = (c >> 16) & 0xFF;
                    // Green
                    int g = (c >> 8) & 0xFF;
                    // Blue
                    int b1 = (c) & 0xFF;

                    /* Hue ranges from [0, 360), saturation and value range from [0, 255].
                     */
                    int h1, s1, v1;
                    // Hue is found by 60-degree sextant from the largest channel; the +1 in each
                    // divisor avoids division by zero for gray pixels. Example: r=255, g=128, b=0
                    // gives h = 60*128/256 = 30, s = 255, v = 255; gray 100,100,100 gives h 0, s
                    // 0, v 100.
                    if (r >= g && r >= b1)
                    {
                        // r is largest
                        if (b1 <= g)
                        {
                            h1 = 0 + 60 * (g - b1) / (r - b1 + 1);
                            s1 = r == 0 ? 0 : 255 - 255 * b1 / r;
                            v1 = r;
                        }
                        else
                        {
                            h1 = 300 + 60 * (r - b1) / (r - g + 1);
                            s1 = r == 0 ? 0 : 255 - 255 * g / r;
                            v1 = r;
                        }
                    }
                    else if (g >= r && g >= b1)
                    {
                        // g is largest
                        if (b1 <= r)
                        {
                            h1 = 60 + 60 * (g - r) / (g - b1 + 1);
                            s1 = g == 0 ? 0 : 255 - 255 * b1 / g;
                            v1 = g;
                        }
                        else
                        {
                            h1 = 120 + 60 * (b1 - r) / (g - r + 1);
                            s1 = g == 0 ? 0 : 255 - 255 * r / g;
                            v1 = g;
                        }
                    }
                    else
                    {
                        // b is largest
                        if (r <= g)
                        {
                            h1 = 180 + 60 * (b1 - g) / (b1 - r + 1);
                            s1 = b1 == 0 ? 0 : 255 - 255 * r / b1;
                            v1 = b1;
                        }
                        else
                        {
                            h1 = 240 + 60 * (r - g) / (b1 - g + 1);
                            s1 = b1 == 0 ? 0 : 255 - 255 * g / b1;
                            v1 = b1;
                        }
                    }
                    // Recolor opaque or saturated pixels; other pixels keep their HSV values.
                    if (a >= 250 || s1 != 0)
                    {
                        // Solid mode gives every such pixel the same hue and saturation at full
                        // value, so the template's shading is replaced and only the aging below
                        // varies it.
                        if (makeSolidColor)
                        {
                            h1 = hue;
                            // Use target saturation at full value
                            s1 = targetSaturation;
                            v1 = 255;
                        }
                        else
                        {
                            /* Shift hue by the requested amount, snapped to 15 degree steps.
                             */
                            h1 += (hue + 368) / 15 * 15;
                            // The shift (hue + 368)/15*15 is a multiple of 15 plus 360, which
                            // keeps moderate negative shifts positive before the modulo. Example:
                            // hue 30 gives 398/15*15 = 390, i.e. +30; hue -20 gives 345, i.e. -15;
                            // hue 7 already gives 375, i.e. +15.
                            h1 %= 360;
                            // Also, average its saturation with the target saturation
                            s1 += targetSaturation;
                            // Example: template saturation 255 and target 128 give (255+128)/2 =
                            // 191.
                            s1 /= 2;
                        }
                    }
                    /* Decrease saturation of all pixels with age.
                     */
                    s1 *= 130f - 5f * ageInDays;
                    // Each compound step truncates to int. Example: s1 = 255 at 2 days gives
                    // 255*120 = 30600, then 30600/130 = 235; at 26 days the factor reaches zero
                    // and all color is gone.
                    s1 /= 130f;
                    /* Decrease value with age as well.
                     */
                    v1 *= 255f - 4f * ageInDays;
                    // Example: v1 = 255 at 10 days becomes 255*215/255 = 215.
                    v1 /= 255f;

                    // Convert Hue to ARGB
                    hueAdjustedBitmap.setPixel(
                            i, j, ChooseSheetColorActivity.getColorFromHSV(h1, s1, v1, a)
                    );
                }
            }
        }
        catch (Throwable t)
        {
            System.out.println("getColoredBitmap(): " + t);
        }
        return hueAdjustedBitmap;
    }

    /**
     * Fills the sheet's opaque or saturated pixels with the hue of a center-cropped photo while
     * keeping the sheet's alpha. Example: 458x407 sheet, 1000x1000 photo: scaleRatio = min(2.183,
     * 2.457) = 2.183, xOffset 0, yOffset = (int)(1000 - 888.6)/2 = 55, so sheet pixel (0,0)
     * samples photo pixel (0,55).
     */
    public static Bitmap getPhotoedBitmap(Bitmap b, Bitmap photo, float ageInDays)
    {
        if (b == null || photo == null)
        {
            return b;
        }
        int w = b.getWidth();
        int h = b.getHeight();
        Bitmap grayAdjustedBitmap = b;
        double scaleRatio = Math.min((double) photo.getWidth() / w, (double) photo.getHeight() / h);
        int xOffset = (int) (photo.getWidth() - w * scaleRatio) / 2;
        int yOffset = (int) (photo.getHeight() - h * scaleRatio) / 2;

        try
        {
            // Convert every pixel from ARGB to HSV by hand
            grayAdjustedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < w; i++)
            {
                for (int j = 0; j < h; j++)
                {
                    int c = b.getPixel(i, j);
                    // Alpha
                    int a = (c >> 24) & 0xFF;
                    // Red
                    int r = (c >> 16) & 0xFF;
                    // Green
                    int g = (c >> 8) & 0xFF;
                    // Blue
                    int b1 = (c) & 0xFF;

                    /* Hue ranges from [0, 360), saturation and value range from [0, 255].
                     */
                    int h1, s1, v1;
                    if (r >= g && r >= b1)
                    {
                        // r is largest
                        if (b1 <= g)
                        {
                            h1 = 0 + 60 * (g - b1) / (r - b1 + 1);
                            s1 = r == 0 ? 0 : 255 - 255 * b1 / r;
                            v1 = r;
                        }
                        else
                        {
                            h1 = 300 + 60 * (r - b1) / (r - g + 1);
                            s1 = r == 0 ? 0 : 255 - 255 * g / r;
                            v1 = r;
                        }
                    }
                    else if (g >= r && g >= b1)
                    {
                        // g is largest
                        if (b1 <= r)
                        {
                            h1 = 60 + 60 * (g - r) / (g - b1 + 1);
                            s1 = g == 0 ? 0 : 255 - 255 * b1 / g;
                            v1 = g;
                        }
                        else
                        {
                            h1 = 120 + 60 * (b1 - r) / (g - r + 1);
                            s1 = g == 0 ? 0 : 255 - 255 * r / g;
                            v1 = g;
                        }
                    }
                    else
                    {
                        // b is largest
                        if (r <= g)
                        {
                            h1 = 180 + 60 * (b1 - g) / (b1 - r + 1);
                            s1 = b1 == 0 ? 0 : 255 - 255 * r / b1;
                            v1 = b1;
                        }
                        else
                        {
                            h1 = 240 + 60 * (r - g) / (b1 - g + 1);
                            s1 = b1 == 0 ? 0 : 255 - 255 * g / b1;
                            v1 = b1;
                        }
                    }
                    // Sheet's own saturation and value are mixed in below
                    final int baseS1 = s1;
                    // Saved before the photo overwrites s1 and v1, so the template's shading can
                    // be blended back in below.
                    final int baseV1 = v1;
                    // Photo rendering is different. Unlike hue color technique, here we take
                    // the colors of the selected photo and make them appear on all corresponding
                    // pixels of selected sheet.
                    if (a >= 250 || s1 != 0)
                    {
                        /* Get HSV values from the corresponding pixel of selected photo.
                         * NOTES: Currently, the note's photo offset and scale aren't respected here.
                         */
                        int pc = photo.getPixel((int) ((double) i * scaleRatio + xOffset), (int) ((double) j * scaleRatio + yOffset));
                        // The photo pixel's alpha is not used; the sheet pixel's alpha a is kept.
                        int pr = (pc >> 16) & 0xFF;
                        int pg = (pc >> 8) & 0xFF;
                        int pb = (pc) & 0xFF;

                        int ph1, ps1, pv1;
                        if (pr >= pg && pr >= pb)
                        {
                            // r is largest
                            if (pb <= pg)
                            {
                                ph1 = 0 + 60 * (pg - pb) / (pr - pb + 1);
                                ps1 = pr == 0 ? 0 : 255 - 255 * pb / pr;
                                pv1 = pr;
                            }
                            else
                            {
                                ph1 = 300 + 60 * (pr - pb) / (pr - pg + 1);
                                ps1 = pr == 0 ? 0 : 255 - 255 * pg / pr;
                                pv1 = pr;
                            }
                        }
                        else if (pg >= pr && pg >= pb)
                        {
                            // g is largest
                            if (pb <= pr)
                            {
                                ph1 = 60 + 60 * (pg - pr) / (pg - pb + 1);
                                ps1 = pg == 0 ? 0 : 255 - 255 * pb / pg;
                                pv1 = pg;
                            }
                            else
                            {
                                ph1 = 120 + 60 * (pb - pr) / (pg - pr + 1);
                                ps1 = pg == 0 ? 0 : 255 - 255 * pr / pg;
                                pv1 = pg;
                            }
                        }
                        else
                        {
                            // b is largest
                            if (pr <= pg)
                            {
                                ph1 = 180 + 60 * (pb - pg) / (pb - pr + 1);
                                ps1 = pb == 0 ? 0 : 255 - 255 * pr / pb;
                                pv1 = pb;
                            }
                            else
                            {
                                ph1 = 240 + 60 * (pr - pg) / (pb - pg + 1);
                                ps1 = pb == 0 ? 0 : 255 - 255 * pg / pb;
                                pv1 = pb;
                            }
                        }
                        // Hue comes from the photo alone; saturation and value are adjusted next.
                        h1 = ph1;
                        s1 = ps1;
                        v1 = pv1;
                    }

                    /* Let's mix things a bit lil bit anymore :P
                     */
                    s1 = s1 + (baseS1 / 8 - 32);
                    // Adds baseS1/8 - 32 from the template, between -32 for template saturation 0
                    // and -1 for 255, then clamps to 0..255. Example: photo saturation 100 over
                    // template saturation 0 gives 68.
                    s1 = s1 > 255 ? 255 : s1;
                    s1 = s1 < 0 ? 0 : s1;
                    v1 = v1 + (baseV1 / 8 - 32);
                    // Value gets the same treatment: a template pixel of value 128 changes the
                    // photo's value by 128/8 - 32 = -16.
                    v1 = v1 > 255 ? 255 : v1;
                    v1 = v1 < 0 ? 0 : v1;
                    grayAdjustedBitmap.setPixel(i, j, ChooseSheetColorActivity.getColorFromHSV(h1, s1, v1, a));
                }
            }
        }
        catch (Throwable t)
        {
            System.out.println("getPhotoedBitmap(): " + t);
        }
        return grayAdjustedBitmap;
    }

    /**
     * Composites the photo over the sheet with the note's rotation, center and scale, stored in
     * 458-wide units; the photo lies on top, so it covers the template wherever it reaches.
     */
    public static Bitmap getBitmapWithScaledPhoto(Bitmap b, Bitmap photo, BotherMeNoteInfo info)
    {
        if (b == null || photo == null)
        {
            return b;
        }
        int w = b.getWidth();
        int h = b.getHeight();
        Bitmap scaledPhotoBitmap = b;

        try
        {
            scaledPhotoBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(scaledPhotoBitmap);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            Matrix m = new Matrix();
            // First, draw background
            c.drawBitmap(b, m, p);

            // Get scale ratio
            float ratio = (float) b.getWidth() / (float) masterSize[0];
            // Render scaled photo
            m.setTranslate(-photo.getWidth() / 2, -photo.getHeight() / 2);
            // Matrix order: photo center moved to the origin, rotated about it, moved to the
            // stored center, then scaled about that center, so rotation and scale do not move the
            // center.
            m.postRotate(info.getPhotoAngle());
            // Example: a 916-pixel sheet gives ratio 2, so a stored center (100, 50) lands at
            // (200, 100) and a stored scale 1.5 becomes 3.
            int photoOffsetX = (int) ((float) info.getPhotoCenterX() * ratio);
            int photoOffsetY = (int) ((float) info.getPhotoCenterY() * ratio);
            float photoScale = info.getPhotoScale() * ratio;

            // Handle small / uninitialized scale values
            if (info.getPhotoScale() == 1f && photoOffsetX == 0)
            {
                // Scale exactly 1 with center x 0 is treated as an unpositioned photo: fit it
                // whole and center it. Example: 458x407 sheet and 1000x800 photo give min(0.458,
                // 0.509) = 0.458, centered at (229, 203).
                photoScale = Math.min(
                        (float) w / photo.getWidth(),
                        (float) h / photo.getHeight()
                );
                photoOffsetX = w / 2;
                photoOffsetY = h / 2;
            }

            m.postTranslate(photoOffsetX, photoOffsetY);
            m.postScale(photoScale, photoScale, photoOffsetX, photoOffsetY);

            c.drawBitmap(photo, m, p);
        }

        catch (Throwable t)
        {
            System.out.println("getBitmapWithScaledPhoto(): " + t);
        }
        // On error this is the partly drawn bitmap, or the input sheet if allocation failed.
        return scaledPhotoBitmap;
    }

    /**
     * Places the photo with the same transform as getBitmapWithScaledPhoto but under the sheet:
     * the placed photo's RGB takes the mask's alpha per pixel, then the sheet is drawn over it, so
     * the photo shows where the mask is visible and the sheet lets it through.
     */
    public static Bitmap getPhotoBehindFrame(Bitmap b, Bitmap alpha, Bitmap photo, BotherMeNoteInfo info)
    {
        if (b == null || photo == null)
        {
            return b;
        }
        int w = b.getWidth();
        int h = b.getHeight();
        Bitmap result = b;

        try
        {
            Bitmap pointBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(pointBitmap);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            Matrix m = new Matrix();
            // First, render photo as a separate layer (it wouldn't be visible
            // behind semi-transparent edges anyway)
            m.setTranslate(-photo.getWidth() / 2, -photo.getHeight() / 2);
            // Same transform steps as in getBitmapWithScaledPhoto, so a photo sits in the same
            // place with or without a mask.
            m.postRotate(info.getPhotoAngle());
            // Get scale ratio
            float ratio = (float) b.getWidth() / (float) masterSize[0];
            // Render scaled photo

            int photoOffsetX = (int) ((float) info.getPhotoCenterX() * ratio);
            int photoOffsetY = (int) ((float) info.getPhotoCenterY() * ratio);
            float photoScale = info.getPhotoScale() * ratio;

            // Handle small / uninitialized scale values
            if (info.getPhotoScale() == 1f && photoOffsetX == 0)
            {
                // Same fallback fit as in getBitmapWithScaledPhoto when the scale is 1 and center
                // x is 0.
                photoScale = Math.min(
                        (float) w / photo.getWidth(),
                        (float) h / photo.getHeight()
                );
                photoOffsetX = w / 2;
                photoOffsetY = h / 2;
            }

            m.postTranslate(photoOffsetX, photoOffsetY);
            m.postScale(photoScale, photoScale, photoOffsetX, photoOffsetY);
            c.drawBitmap(photo, m, p);
            // Photo pixels take the mask's alpha
            Bitmap background = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Assigned before the loop, so an error inside the loop returns the partly filled
            // layer rather than the sheet.
            result = background;
            for (int i = 0; i < w; i++)
            {
                for (int j = 0; j < h; j++)
                {
                    // Mask alpha goes to the top byte and photo RGB to the low 24 bits; the mask
                    // has to be at least w x h, otherwise getPixel throws and the error is caught.
                    background.setPixel(i, j, ((alpha.getPixel(i, j) >> 24) & 0xFF) << 24 | (pointBitmap.getPixel(i, j) & 0x00FFFFFF));
                }
            }
            // Draw the sheet on top of the masked photo
            m.reset();
            // The photo's own alpha was dropped by the 0x00FFFFFF mask, so areas the photo did not
            // cover take the mask's alpha with their empty RGB.
            c = new Canvas(background);
            c.drawBitmap(b, m, p);
        }
        catch (Throwable t)
        {
            System.out.println("getPhotoBehindFrame(): " + t);
        }
        return result;
    }

    /**
     * Draws the sheet, then on top a photo, or white when photo is null, center-cropped to the
     * bounding box of the mask's visible pixels and given the mask's alpha.
     */
    public static Bitmap getFramedBitmap(Bitmap b, Bitmap alpha, Bitmap photo)
    {
        if (b == null)
        {
            return b;
        }
        int w = b.getWidth();
        int h = b.getHeight();

        // Whole-number ratio of mask width to sheet width
        float ratio = alpha.getWidth() / w;
        // Integer division: a 916-wide mask on a 458-wide sheet gives 2 and is scaled down to the
        // sheet size; a 700-wide mask gives 1 and is kept as is.
        if (ratio > 1)
        {
            Bitmap scaledBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Matrix m = new Matrix();
            m.postScale((float) w / alpha.getWidth(), (float) h / alpha.getHeight());
            Canvas c = new Canvas(scaledBitmap);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            c.drawBitmap(alpha, m, p);
            alpha = scaledBitmap;
        }

        // Borders can have holes and odd shapes, scan for real crop region
        int left, right, top, bottom;
        // The box starts inverted (left at the width, top at the height, right and bottom at 0)
        // and tightens on pixels with alpha above 0.
        left = alpha.getWidth();
        top = alpha.getHeight();
        right = bottom = 0;
        for (int i = 0; i < alpha.getWidth(); i++)
        {
            for (int j = 0; j < alpha.getHeight(); j++)
            {
                int c = (alpha.getPixel(i, j) >> 24) & 0xFF;
                if (c > 0)
                {
                    if (i < left)
                    {
                        left = i;
                    }
                    else if (i > right)
                    {
                        right = i;
                    }
                    if (j < top)
                    {
                        top = j;
                    }
                    else if (j > bottom)
                    {
                        bottom = j;
                    }
                }
            }
        }

        // If no mask pixel is visible, cropWidth is 1 - width, at most 0, so the pixel loop below
        // runs zero times and only the sheet is drawn.
        int cropWidth = right - left + 1;
        int cropHeight = bottom - top + 1;

        // About 1 after the downscale above; it maps loop indices in sheet space to mask pixels.
        double cropRatio = (double) alpha.getWidth() / b.getWidth();

        Bitmap pointBitmap = b;
        try
        {
            // First, draw only sheet; framed photo will be added later
            pointBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(pointBitmap);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            Matrix m = new Matrix();
            c.drawBitmap(b, m, p);

            // Then, render photograph; remember that visible region is only cropWidth x cropHeight
            int xOffset = 0;
            int yOffset = 0;
            double scaleRatio = 1;
            // Center-crops the photo to the aspect of the crop box, as getPhotoedBitmap does with
            // the whole sheet.
            if (photo != null)
            {
                scaleRatio = Math.min((double) photo.getWidth() / (double) cropWidth,
                    (double) photo.getHeight() / (double) cropHeight);
                xOffset = (int) (photo.getWidth() - cropWidth * scaleRatio) / 2;
                yOffset = (int) (photo.getHeight() - cropHeight * scaleRatio) / 2;
            }
            Bitmap photoBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // Walks the crop box in sheet pixels; photo samples step by scaleRatio*cropRatio and
            // mask samples start at the box corner (left, top).
            for (int i = 0; i < (int) (cropWidth / cropRatio); i++)
            {
                for (int j = 0; j < (int) (cropHeight / cropRatio); j++)
                {
                    int color;
                    if (photo != null)
                    {
                        color =
                            photo.getPixel((int) ((double) i * (scaleRatio * cropRatio) + xOffset),
                                (int) ((double) j * (scaleRatio * cropRatio) + yOffset));
                    }
                    else
                    {
                        // Paint white pixels
                        color = 0xFF_FF_FF;
                    }
                    // The white value has zero alpha, but only its RGB bits are used below, so the
                    // frame is filled with white wherever the mask is visible.
                    int photoPixel = color;
                    // Add alpha
                    int alphaPixel = (alpha.getPixel((int) ((double) i * cropRatio + left), (int) ((double) j * cropRatio + top)) >> 24) & 0xFF;
                    // Written at the box offset in sheet space, with the mask alpha in place of
                    // the photo's.
                    photoBitmap.setPixel(i + (int) (left / cropRatio), j + (int) (top / cropRatio), alphaPixel << 24 | (photoPixel & 0x00FFFFFF));
                }
            }

            // Finally, render framed picture on top of the sheet
            c.drawBitmap(photoBitmap, m, p);
        }
        catch (Throwable t)
        {
            System.out.println("getFramedBitmap(): " + t);
        }
        // On error this is the sheet copy with whatever was drawn so far, or the input if
        // allocation failed.
        return pointBitmap;
    }

    /* Generic method to get colored sheet bitmap out of passed image and data. Very useful
     * to let other procedures focus only on sheet manipulation.
     */
    public static Bitmap
        getSheetBitmap(DataAdapter dbAdapter, Bitmap src, Bitmap alpha, BotherMeNoteInfo info)
    {
        // Coloring is applied to src first; the photo step then decides whether that coloring
        // survives.
        Bitmap modifiedSource = src;
        final boolean makeSolidColor = info.hasSolidColor();
        final int targetSaturation = info.getTargetSaturation();
        // Notes without a sheet keep the source bitmap uncolored
        if (info.getSheetType() != -1)
        {
            // To obtain actual hue, subtract it from sheet's default hue
            int fieldHue = info.getHueValue();
            // A non-solid hue is relative to the template's own hue: stored hue 200 on a template
            // with hue 180 shifts by 20. Solid color uses the stored hue directly.
            int actualHue =
                !makeSolidColor ? fieldHue - TemplateManager.getHueValue(info.getSheetType()) : fieldHue;
            modifiedSource =
                getColoredBitmap(src, actualHue, makeSolidColor, targetSaturation, info.getAgeInDays());
        }
        boolean hasPhoto = info.hasPhoto();
        if (hasPhoto)
        {
            byte[] raw = null;
            FileInputStream fis = null;
            try
            {
                // The whole photo file is read into memory, sized from its length, and decoded; a
                // failed read is caught and leaves the colored sheet, and a null decode makes each
                // photo helper return the sheet it was given.
                raw = new byte[(int) dbAdapter.getPhotoFile(info.getId()).length()];
                fis = dbAdapter.openPhotoFileInput(info.getId());
                fis.read(raw);
                Bitmap photo = BitmapFactory.decodeStream(new ByteArrayInputStream(raw));
                // Get photo selection modifiers, apply it to our colored bitmap
                if (info.hasScaledPhoto())
                {
                    // Positioned photo: drawn over the sheet without a mask, or behind the sheet
                    // and cut to the mask with one.
                    modifiedSource =
                        alpha == null ? getBitmapWithScaledPhoto(modifiedSource, photo, info) : getPhotoBehindFrame(modifiedSource, alpha, photo, info);
                }
                else
                {
                    // Unpositioned photo: without a mask it tints the uncolored template src, so
                    // the hue coloring above is not used; with a mask it is center-cropped into
                    // the mask's visible box.
                    modifiedSource =
                        alpha == null ? getPhotoedBitmap(src, photo, info.getAgeInDays()) : getFramedBitmap(modifiedSource, alpha, photo);
                }

            }
            catch (Throwable t)
            {
                System.out.println("getSheetBitmap(): " + t);
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                        // Unable to close stream...
                    }
                }
            }
        }
        // Otherwise, use default crop behaviour if border was set
        else if (alpha != null)
        {
            // No photo but a mask: the mask's visible box is filled with white over the colored
            // sheet.
            modifiedSource = getFramedBitmap(modifiedSource, alpha, null);
        }
        return modifiedSource;
    }

    /**
     * Lays out the note text with StaticLayout inside the template's writable area, scaled to the
     * canvas, and draws it. The passed matrix is pre-translated and installed on the canvas, so
     * both are left changed; anything meant for the untranslated matrix has to be drawn before
     * this call.
     */
    @SuppressLint("RtlHardcoded")
    public static void renderTextOnIt(Canvas c, BotherMeNoteInfo note, Matrix m)
    {
        int paintColor = note.getPaintColor();
        int sheetType = note.getSheetType();
        TextPaint paint =
            new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        paint.setColor(paintColor);
        int fontType = note.getFontType();
        int fontSize = note.getFontSize();
        int fontAlign = note.getFontAlign();
        float densityMultiplier = (float) c.getWidth() / (float) masterSize[0];
        // Scale font size up or down (depending on sheet density)
        fontSize *= densityMultiplier;
        // The compound assignment truncates: size 30 on a 916-wide canvas becomes 60, on a
        // 600-wide one 30*1.31 = 39.
        paint.setTextSize(fontSize);

        // Wrap width in canvas pixels, from the template's writable area in master units.
        int availableLineWidth =
            (int) (TemplateManager.getWritableAreaWidth(sheetType) * densityMultiplier);

        // Font types past the built-in table use a font file path stored on the note; on a load
        // failure or a null path the local fontType becomes 0, which also selects font 0's spacing
        // below.
        if (fontType >= typeFace.length)
        {
            // Try to retrieve custom typeface
            String fontPath = note.getFontPath();
            if (fontPath != null)
            {
                try
                {
                    paint.setTypeface(Typeface.createFromFile(fontPath));
                }
                catch (Exception e)
                {
                    // If typeface totally fails, use default (but don't write it to db)
                    fontType = 0;
                }
            }
            else
            {
                // Default
                fontType = 0;
            }
        }
        else if (typeFace[fontType] != null)
        {
            // Named built-in fonts load from assets, and names starting with Impact get an 8-pixel
            // black shadow; typeFace[0] is null, so font type 0 keeps the default typeface and
            // skips this branch.
            try
            {
                paint.setTypeface(Typeface.createFromAsset(
                    App.getContext().getAssets(), typeFace[fontType]));
                paint.setShadowLayer(fontName[fontType].startsWith("Impact") ? 8f : 0f, 0f, 0f, Color.BLACK);
            }
            catch (Exception e)
            {
                // If typeface totally fails, use default
            }
        }

        // fontAlign 1 centers, 3 uses the normal (start) edge, and every other value aligns to the
        // opposite edge.
        Layout.Alignment align = fontAlign == 1 ? Layout.Alignment.ALIGN_CENTER : fontAlign == 3 ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
        /* Line spacing multiplier and vertical offset depend on the font type.
         */
        StaticLayout str =
            new StaticLayout(EmojiSupport.getEmotifiedText(
                note.getText(),
                fontSize, true),
                    paint, availableLineWidth, align,
                    fontType < lineSpaceMult.length ? lineSpaceMult[fontType] : 1f, 0f,
                    true);

        // Writable area origin in master units, scaled like the font; the y start is then raised
        // by lineSpaceAdd*fontSize/30 in integer math, e.g. 6*30/30 = 6 px for a 30 px font.
        float startX = TemplateManager.getWritableAreaX(sheetType) * densityMultiplier;
        float startY = TemplateManager.getWritableAreaY(sheetType) * densityMultiplier;
        // preTranslate applies the text offset before the caller's stack transform, so the text
        // follows the top sheet's rotation and scale.
        m.preTranslate(
                startX,
                startY - (fontType < lineSpaceAdd.length ? lineSpaceAdd[fontType] : 0) * fontSize / 30);
        c.setMatrix(m);
        str.draw(c);
    }
    
    /* Renders up to three stacked notes; the last one gets the drawing and text.
     * NULL can be passed as notes array to render blank sheet.
     */
    public static Bitmap renderBotherMeNote(Context context,
                                            DataAdapter dbAdapter, BotherMeNoteInfo[] notes,
                                            boolean whiteBackground) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = 240;
        int sheetType = 0;

        // A null array renders the bare type-0 template with no drawing or text; a null first or
        // last entry returns null.
        if (notes != null) {
            if (notes[notes.length - 1] == null) {
                return null;
            }
            if (notes[0] == null) {
                return null;
            }
            sheetType = notes[0].getSheetType();
        }

        // Load the sheet template
        Bitmap translucentBitmap = null;
        Bitmap referenceBitmap = TemplateManager.getSheetBitmap(context, sheetType, true);

        // With no template, a flag templateWasUnavailable is stored in default preferences and
        // nothing is rendered.
        if (referenceBitmap == null) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor tPrefsEdit = mPrefs.edit();
            tPrefsEdit.putBoolean("templateWasUnavailable", true);
            tPrefsEdit.apply();

            return null;
        }

        Bitmap background;
        try
        {
            // The canvas takes the template's size; an allocation failure such as running out of
            // memory returns null.
            background =
                Bitmap.createBitmap(referenceBitmap.getWidth(), referenceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        }
        catch (Throwable t) {
            System.out.println("renderBotherMeNote(): " + t);
            return null;
        }

        Canvas bc = new Canvas(background);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (whiteBackground)
        {
            bc.drawColor(Color.WHITE);
        }
        Matrix offset = new Matrix();

        // Bottom note at the identity matrix: its template colored and combined with photo or mask
        // by getSheetBitmap.
        if (notes != null) {
            translucentBitmap = TemplateManager.getMaskBitmap(context, notes[0].getSheetType());
            bc.drawBitmap(getSheetBitmap(dbAdapter, referenceBitmap, translucentBitmap, notes[0]),
                    offset, paint);
        } else {
            bc.drawBitmap(referenceBitmap, offset, paint);
        }

        // Only indexes 0 to 2 get a sheet; the drawing and text below always come from the last
        // entry.
        if (notes != null && notes.length >= 2) {
            // Template and mask are reloaded only when the sheet type differs from the note below;
            // otherwise the previous ones are reused.
            if (notes[1].getSheetType() != notes[0].getSheetType()) {
                referenceBitmap = TemplateManager.getSheetBitmap(context, notes[1].getSheetType());
                if (referenceBitmap == null) {
                    return null;
                }
                translucentBitmap = TemplateManager.getMaskBitmap(context, notes[1].getSheetType());
            }
            Bitmap sheet = getSheetBitmap(dbAdapter, referenceBitmap, translucentBitmap, notes[1]);
            // Draw second background
            offset.setTranslate(18, 3);
            // Second sheet: shifted by (18, 3), rotated 3 degrees about the origin, then scaled by
            // 0.95, which offsets it slightly on the stack.
            offset.postRotate(3);
            offset.postScale(0.95f, 0.95f);
            bc.drawBitmap(sheet, offset, paint);
        }
        if (notes != null && notes.length >= 3) {
            if (notes[2].getSheetType() != notes[1].getSheetType()) {
                referenceBitmap = TemplateManager.getSheetBitmap(context, notes[2].getSheetType());
                if (referenceBitmap == null) {
                    return null;
                }
                translucentBitmap = TemplateManager.getMaskBitmap(context, notes[2].getSheetType());
            }
            Bitmap sheet = getSheetBitmap(dbAdapter, referenceBitmap, translucentBitmap, notes[2]);
            // Draw third background
            offset.postTranslate(8, 16);
            // The third sheet composes onto the second sheet's matrix instead of resetting it, so
            // it is shifted further, rotated by a net -3 degrees and scaled by 0.95*0.95 = 0.9025.
            offset.postRotate(-6);
            offset.postScale(0.95f, 0.95f);
            bc.drawBitmap(sheet, offset, paint);
        }

        // Finally, scan for existing drawing and text layers

        ArrayList<DrawingPath> dbDrawingData = null;

        // Placeholder text; it is replaced by the last note's text whenever notes is non-null.
        String text = context.getResources().getString(R.string.tapToCreateNote);

        if (notes != null) {
            int lastIndex = notes.length - 1;
            boolean failed;

            try {
                text = notes[lastIndex].getText();

                // A drawing note fails only when its drawing file yields no paths; a note without
                // drawing fails when it has neither photo nor text. Any exception also counts as
                // failure and shows the error string.
                if (notes[lastIndex].hasDrawing()) {
                    dbDrawingData = dbAdapter.getPathsFromDrawingFile(notes[lastIndex].getId());
                    // If unable to retrieve data from stream, assume error
                    failed = dbDrawingData == null;
                } else {
                    // Without drawing, a note needs either a photo or text
                    failed = !notes[lastIndex].hasPhoto() && text == null;
                }
            } catch (Exception e) {
                dbDrawingData = null;
                failed = true;
            }

            if (failed) {
                text = context.getResources().getString(R.string.error);
            }
        }

        // Even if there was no drawing, a new matrix should be set
        bc.setMatrix(offset);
        // The canvas now uses the top sheet's transform, so strokes land on the last drawn sheet;
        // with one note the matrix is the identity.
        if (notes != null && notes[notes.length - 1].hasDrawing() && dbDrawingData != null) {
            // Antialiasing on, so strokes are scaled from master width to this canvas and the
            // loaded Line objects receive the scaled values.
            drawPaths(bc, dbDrawingData, notes[notes.length - 1].getAgeInDays(),
                    true);
        }
        if (notes != null && text != null) {
            // the note's own text, or the error string in its place while it is drawn
            String noteText = notes[notes.length - 1].getText();
            // The text to show is set on the note only for renderTextOnIt and the note's own text
            // is put back right after, so an error string is not left on the note.
            notes[notes.length - 1].setText(text);
            renderTextOnIt(bc, notes[notes.length - 1], offset);
            notes[notes.length - 1].setText(noteText);
        }
        return background;
    }

}
