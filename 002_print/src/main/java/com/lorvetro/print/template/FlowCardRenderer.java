/*
 * Builds a one-page Printable for a flow card from a PDF template plus per-card QR code and text.
 * The template is located once, on disk or on the classpath. Its first page is rendered at 300 DPI
 * and cached in static fields behind double-checked locking, so every render call shares one
 * background image. Each render encodes the SN as a QR image and returns a Printable. The
 * Printable fits the point-based layout into the printer's imageable area, draws the background,
 * whites out the template's QR box, and then draws the new QR and the steel/SN text. warmUp pays
 * the loading cost ahead of the first print.
 */
package com.lorvetro.print.template;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lorvetro.print.model.FlowCardData;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * 流转卡 Renderer
 *
 * 模板：config/liuzhuanka_template.pdf（A5，419.5×595.25pt）。
 * 随 SN 变化的是二维码以及钢种 / SN 文字。
 *
 * <ol>
 *   <li>首次使用时把模板底图 @ 300 DPI 预渲染为 {@link BufferedImage}，仅做一次</li>
 *   <li>输出 {@link Printable}：drawImage(底图) → 白底盖旧二维码 → 新二维码 → 钢种 / SN 文字</li>
 * </ol>
 *
 * <p>坐标系：PDF 点 → BufferedImage 像素按 DPI/72 缩放；Graphics2D 在 {@link Printable#print}
 * 里再按"点"绘制，整张画面等比贴入 imageable 区域。</p>
 */
public class FlowCardRenderer {

    /**
     * Page size in PDF points; it is both the drawing coordinate space and the basis for the fit
     * scale, so it must match the template for the QR and text positions to land.
     */
    private static final float PDF_PAGE_W_PT = 419.5f;
    private static final float PDF_PAGE_H_PT = 595.25f;   // A5

    // 模板上"二维码可擦框"的坐标（PDF pt）
    // PDF pt = px / 4.16667（300dpi → 72dpi 缩放）
    private static final float QR_X = 194.5f;
    private static final float QR_Y = 65.4f;
    private static final float QR_W = 35.7f;
    private static final float QR_H = 34.6f;

    // 钢种 / SN 文字落点（PDF pt）。模板自带"钢种："与"SN："标签，
    // 这里只画数据本身，避免出现 "钢种：钢种："这种叠字。
    private static final float STEEL_TEXT_X = 291.5f;
    private static final float STEEL_TEXT_Y = 85.5f;
    private static final float SN_TEXT_X    = 291.5f;
    private static final float SN_TEXT_Y    = 96.4f;
    /**
     * Size in template points, so the text shrinks or grows with the page scale.
     */
    private static final int   TEXT_FONT_SIZE = 8;
    /**
     * Order is priority: the first installed family wins, and SansSerif comes last.
     */
    private static final String[] FONT_CANDIDATES = {
            "SimSun", "宋体", "Microsoft YaHei", "微软雅黑", "SansSerif"
    };

    /**
     * At 300 DPI the A5 page renders to about 1748 × 2480 RGB pixels, held in memory for the life
     * of the class.
     */
    private static final float PRINT_TEMPLATE_DPI = 300f;

    /**
     * volatile lets the unlocked fast-path reads see a fully built object once the locked write
     * has happened.
     */
    private static volatile PDDocument    templateDoc;
    private static volatile PDFRenderer   templateRenderer;
    private static volatile BufferedImage templateImage;
    /**
     * One lock guards both lazy initialisations.
     */
    private static final Object LOCK = new Object();

    /** 渲染流转卡为 Printable（首次调用加载模板并预渲染底图） */
    public static Printable render(FlowCardData data) {
        try {
            BufferedImage bg = getTemplateImage();
            // A 600 px square QR that is later shrunk into a box of about 35 pt; it is null when
            // the SN is null or empty.
            BufferedImage qr = generateQrCode(data.getSn(), 600);
            return new Printable() {
                @Override
                public int print(Graphics graphics, PageFormat pf, int pageIndex) {
                    // Any page after index 0 reports NO_SUCH_PAGE, which makes this a single-page
                    // job.
                    if (pageIndex > 0) return NO_SUCH_PAGE;
                    Graphics2D g2d = (Graphics2D) graphics;
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

                    // The uniform scale keeps the aspect ratio; for example, an imageable area of
                    // 400 × 560 pt gives min(0.9535, 0.9408) = 0.9408. The page then fills the
                    // height, and offsetX adds (400 − 394.7) / 2 ≈ 2.65 pt to centre it.
                    double scale = Math.min(
                            pf.getImageableWidth() / PDF_PAGE_W_PT,
                            pf.getImageableHeight() / PDF_PAGE_H_PT);
                    double offsetX = pf.getImageableX()
                            + (pf.getImageableWidth()  - PDF_PAGE_W_PT * scale) / 2.0;
                    double offsetY = pf.getImageableY()
                            + (pf.getImageableHeight() - PDF_PAGE_H_PT * scale) / 2.0;
                    // Translating before scaling keeps the offsets in device points while all
                    // later coordinates are in template points.
                    g2d.translate(offsetX, offsetY);
                    g2d.scale(scale, scale);

                    // 底图整张贴上去
                    g2d.drawImage(bg, 0, 0, (int) Math.ceil(PDF_PAGE_W_PT), (int) Math.ceil(PDF_PAGE_H_PT), null);

                    // Drawn after the background so the new QR and text sit on top of it.
                    drawDynamic(g2d, qr, data);
                    return PAGE_EXISTS;
                }
            };
        } catch (Exception e) {
            // Template load failures, which are IOExceptions, surface to callers as unchecked
            // exceptions.
            throw new RuntimeException("流转卡渲染失败: " + e.getMessage(), e);
        }
    }

    /** 动态层：白底盖旧二维码 → 新二维码 → 钢种 / SN 文字 */
    private static void drawDynamic(Graphics2D g2d, BufferedImage qr, FlowCardData data) {
        // 1) QR 区域涂白
        g2d.setColor(Color.WHITE);
        // The float rectangle covers the template's existing QR at 194.5,65.4 with size 35.7×34.6
        // pt.
        g2d.fill(new Rectangle2D.Float(QR_X, QR_Y, QR_W, QR_H));

        // 2) 新二维码
        if (qr != null) {
            // The int casts place the image at 194,65 with size 35×34 pt, so each point holds many
            // of the 600 source pixels.
            g2d.drawImage(qr, (int) QR_X, (int) QR_Y, (int) QR_W, (int) QR_H, null);
        }

        // 3) 钢种 / SN 文字。模板自带"钢种："与"SN："标签，这里只画数据值
        g2d.setColor(Color.BLACK);
        // The font lookup runs each time a page is printed.
        g2d.setFont(pickChineseFont(TEXT_FONT_SIZE));
        String steel = data.getSteelSn();
        String sn    = data.getSn();
        // The coordinates are text baselines; a null field is skipped and leaves the template
        // label with no value after it.
        if (steel != null) g2d.drawString(steel, STEEL_TEXT_X, STEEL_TEXT_Y);
        if (sn    != null) g2d.drawString(sn,    SN_TEXT_X,    SN_TEXT_Y);
    }

    /** 懒加载并预渲染模板底图，仅做一次 */
    private static BufferedImage getTemplateImage() throws IOException {
        // The fast path reads without locking once the image exists.
        if (templateImage != null) return templateImage;
        synchronized (LOCK) {
            // The check is repeated under the lock so that two first callers render the template
            // only once.
            if (templateImage == null) {
                // getRenderer synchronises on the same LOCK while this thread already holds it;
                // Java monitors are reentrant, so this does not block.
                PDFRenderer r = getRenderer();
                // Only page index 0 of the template is rendered.
                templateImage = r.renderImageWithDPI(0, PRINT_TEMPLATE_DPI, ImageType.RGB);
                System.out.println("[流转卡] 底图已预渲染 "
                        + templateImage.getWidth() + "x" + templateImage.getHeight()
                        + " @" + PRINT_TEMPLATE_DPI + "dpi");
            }
        }
        return templateImage;
    }

    /** 懒加载模板文档 */
    private static PDFRenderer getRenderer() throws IOException {
        if (templateRenderer != null) return templateRenderer;
        synchronized (LOCK) {
            if (templateRenderer == null) {
                File tmpl = extractToTemp("config/liuzhuanka_template.pdf");
                // templateDoc stays referenced because the renderer reads pages from it.
                templateDoc = PDDocument.load(tmpl);
                templateRenderer = new PDFRenderer(templateDoc);
                System.out.println("[流转卡] 已加载模板：" + tmpl.getAbsolutePath());
            }
        }
        return templateRenderer;
    }

    /** 优先文件系统，找不到再从 classpath 抽到临时文件 */
    private static File extractToTemp(String resourcePath) throws IOException {
        // A relative path resolves against the working directory, and a file on disk takes
        // precedence over the classpath copy.
        File direct = new File(resourcePath);
        if (direct.isFile()) return direct;
        // The path has no leading slash because the system class loader expects names relative to
        // the classpath root.
        try (InputStream in = ClassLoader.getSystemResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IOException("找不到流转卡模板：" + resourcePath);
            }
            // The resource is copied to a temporary file because the template is loaded from a
            // File; the copy is removed when the JVM exits.
            Path tmp = Files.createTempFile("liuzhuanka_template_", ".pdf");
            tmp.toFile().deleteOnExit();
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            return tmp.toFile();
        }
    }

    /** 按候选顺序选第一个已安装的中文字体（粗体），都没有则用 SansSerif */
    private static Font pickChineseFont(int size) {
        // The installed family list is fetched anew on every call.
        Set<String> installed = new HashSet<>(Arrays.asList(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        for (String name : FONT_CANDIDATES) {
            for (String installedName : installed) {
                // The match ignores case and returns the font under the candidate's spelling.
                if (installedName.equalsIgnoreCase(name)) {
                    return new Font(name, Font.BOLD, size);
                }
            }
        }
        // Reached only when no candidate matches an installed family.
        return new Font(Font.SANS_SERIF, Font.BOLD, size);
    }

    private static BufferedImage generateQrCode(String content, int size) {
        // A null result leaves the whitened QR box empty on the card.
        if (content == null || content.isEmpty()) return null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Level H gives the highest error correction.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 0 adds no quiet zone to the bitmap itself.
            hints.put(EncodeHintType.MARGIN, 0);
            QRCodeWriter qrWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrWriter.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    // Set modules become opaque black and clear ones opaque white.
                    img.setRGB(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return img;
        } catch (WriterException e) {
            e.printStackTrace();
            // Returning null lets the card print without a QR instead of failing.
            return null;
        }
    }

    /** 预渲染模板、预热字体 */
    public static void warmUp() {
        long t0 = System.currentTimeMillis();
        try {
            // On failure templateImage stays null, so the next render retries loading and throws
            // if it fails again.
            getTemplateImage();
            pickChineseFont(TEXT_FONT_SIZE);
            System.out.println("[流转卡] 预热完成 " + (System.currentTimeMillis() - t0) + "ms");
        } catch (Exception e) {
            System.err.println("[流转卡] 预热失败: " + e.getMessage());
        }
    }
}
