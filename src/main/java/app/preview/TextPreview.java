/*
 * Builds a small thumbnail image of a text file's opening lines for a preview target. load reads
 * up to 24 input lines, drops blank lines at the top, folds each run of blank lines into one null
 * gap entry, and splits long lines with wrapLine. It then picks a background color from the MIME
 * type and stores the result as a TextDrawable. apply hands that drawable to the target and does
 * nothing unless load has produced one, so load must run first.
 */
package app.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.drawable.ColorUtil;
import app.scan.TextFileDetector;
import app.task.CancelException;
import app.error.ArchiveException;
import node.FileNode;
import app.res.ColorIds;
import app.res.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nextapp.maui.ui.IconView;

class TextPreview implements PreviewLoader {
    /**
     * These four hold color resource ids, which load resolves through the context's resources;
     * codeColor covers the shell script, JavaScript and BeanShell types, and plainColor covers
     * HTML.
     */
    private static final int codeColor = ColorIds.previewCode;
    private static final int plainColor = ColorIds.previewHtml;
    private static final int unknownColor = ColorIds.previewOther;
    private static final int emptyColor = ColorIds.previewEmpty;

    private final Context context;

    private final FileNode file;

    /**
     * Null until load completes without an exception.
     */
    private TextDrawable preview;

    private final boolean checkAccess;

    /**
     * Draws the captured lines as translucent white text over a solid background, with a lighter
     * triangle in the top right corner; a null entry stands for a collapsed blank gap and takes
     * half a line of space.
     */
    private class TextDrawable extends Drawable implements IconView.SizedDrawable {
        private final List<String> lines;
        private final Paint paint;
        /**
         * Zero means no background rectangle is drawn.
         */
        private int backgroundColor = 0;
        /**
         * Zero until applySize runs; draw then uses a sixth of the bounds height instead.
         */
        private int textSize = 0;
        private final Path path = new Path();

        private TextDrawable(List<String> lines) {
            this.lines = Collections.unmodifiableList(lines);
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        @Override
        public void applySize(int width, int height) {
            // Sized so about six lines fit: a height of 100 gives ceil(100 / 6) = 17.
            textSize = height > 0 ? (int) Math.ceil((float) (height) / 6) : 0;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Text starts 6% in from the left and 3% down from the top, so bounds of 200 by 120
            // give offsets of 12 and 3.
            int drawX = b.left + (int) (b.width() * 0.06f);
            int drawY = b.top + (int) (b.height() * 0.03f);
            int size = textSize > 0 ? textSize : b.height() / 6;

            if (backgroundColor != 0) {
                paint.setColor(backgroundColor);
                canvas.drawRect(b, paint);
            }

            paint.setTextSize(size);
            paint.setColor(0xafffffff);

            if (lines.size() != 0) {
                // drawText places text by baseline, so the first baseline sits one text size below
                // the top margin.
                int lineY = drawY + size;
                for (String line : lines) {
                    if (line == null) {
                        lineY += (size / 2);
                    } else {
                        canvas.drawText(line, drawX, lineY, paint);
                        lineY += size;
                    }
                    // Stops once a baseline passes one line beyond the bottom, since later lines
                    // cannot show.
                    if (lineY > b.bottom + size) {
                        break;
                    }
                }
            } else {
                // An empty list means every line read was blank or the file was empty; the message
                // is centred by its measured width, with its baseline half a text size below the
                // middle.
                String emptyMessage = context.getString(Strings.previewEmptyText);
                float measure = paint.measureText(emptyMessage);
                float x = b.left + (b.width() - measure) / 2;
                float y = b.top + (b.height() + size) / 2.0f;
                canvas.drawText(emptyMessage, x, y, paint);
            }

            // The corner takes a shade between the background and white, with factor 0.3.
            paint.setColor(ColorUtil.interpolate(backgroundColor, Color.WHITE, 0.3f, false));

            // Triangle in the top right corner.
            path.reset();
            // Both legs of the triangle are twice the text size, running along the top and right
            // edges.
            path.moveTo(b.right, b.top);
            path.lineTo(b.right - size * 2, b.top);
            path.lineTo(b.right, b.top + size * 2);

            canvas.drawPath(path, paint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        public void setBackgroundColor(int color) {
            this.backgroundColor = color;
        }
    }

    TextPreview(Context context, FileNode file, boolean checkAccess) {
        this.context = context;
        this.file = file;
        this.checkAccess = checkAccess;
    }

    // Splits an overlong line into pieces of about 80 characters, breaking after whitespace.
    private void wrapLine(List<String> lines, String line) {
        // Only the first 1024 characters are considered, and no piece is added once the list holds
        // 24 entries. From each start, the cut moves from pos + 80 to the next whitespace, then
        // past the whole whitespace run, so each piece keeps its trailing spaces. With a letter at
        // 80 and spaces at 85 and 86, the first piece is characters 0 to 86; a stretch with no
        // whitespace runs to the limit as one piece.
        int limit = Math.min(line.length(), 1024);
        int pos = 0;
        while(pos < limit && lines.size() < 24) {
            int endpos = pos + 80;
            if (endpos >= limit) {
                lines.add(line.substring(pos, limit));
                return;
            }
            while(endpos < limit) {
                if (Character.isWhitespace(line.charAt(endpos))) {
                    break;
                }
                endpos++;
            }
            while(endpos < limit) {
                if (!Character.isWhitespace(line.charAt(endpos))) {
                    break;
                }
                endpos++;
            }
            lines.add(line.substring(pos, endpos));
            pos = endpos;
        }
    }

    @Override
    public void load() {
        // With checkAccess set, a file the detector rejects gets no preview at all.
        if (checkAccess && !TextFileDetector.isTextFile(context, file)) {
            return;
        }

        BufferedReader in = null;
        String line;
        try {
            List<String> lines = new ArrayList<>();
            in = new BufferedReader(new InputStreamReader(file.openInputStream2(context)));
            // Starts true so blank lines at the top of the file add no gap.
            boolean lastWasBlank = true;
            int lineCount = 0;
            // Counts raw lines read, blank ones included; wrapped pieces can still make the list
            // longer than 24.
            while (lineCount < 24) {
                line = in.readLine();
                if (line == null) break;
                if (line.trim().length() == 0) {
                    if (!lastWasBlank) {
                        lines.add(null);
                        lastWasBlank = true;
                    }
                } else {
                    // Trimmed length decides wrapping, so indentation alone never pushes a line
                    // over 160.
                    if (line.trim().length() > 160) {
                        wrapLine(lines, line);
                    } else {
                        lines.add(line);
                    }
                    lastWasBlank = false;
                }
                lineCount++;
            }
            preview = new TextDrawable(lines);

            String mt = file.getMimeType();

            final int backgroundColor;
            // An empty list gets the empty color whatever the MIME type, and a missing MIME type
            // gets the unknown color.
            if (lines.size() == 0) {
                backgroundColor = emptyColor;
            } else if (mt != null) {
                int c;
                switch (mt) {
                    case "application/x-csh":
                    case "application/x-sh":
                    case "text/javascript":
                    case "text/x-beanshell":
                    case "text/x-sh":
                        c = codeColor;
                        break;
                    case "text/html":
                        c = plainColor;
                        break;
                    default:
                        c = unknownColor;
                }
                backgroundColor = c;
            } else {
                backgroundColor = unknownColor;
            }
            // The drawable receives the resolved color value, not the resource id.
            preview.setBackgroundColor(context.getResources().getColor(backgroundColor));
        } catch (Exception e) {
            // Cancelled (CancelException): no preview. Archive and I/O errors are logged.
            if (!(e instanceof CancelException)) {
                Log.d("fileviewer", "Error generating text preview: " + file.getPath().getLabel(context), e);
            }
        } finally {
            // Runs whether load succeeded, failed or was cancelled; a failed close is logged like
            // a read error.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d("fileviewer", "Error generating text preview: " + file.getPath().getLabel(context), e);
                }
            }
        }
    }

    @Override
    public void apply(PreviewTarget target) {
        if (preview == null) {
            return;
        }
        target.setIcon(file, preview, true);
    }
}
