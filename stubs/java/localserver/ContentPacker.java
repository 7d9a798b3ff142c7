package localserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Part of the local stand-in for the app's backend (see LocalServer): builds the files the app
 * downloads from the content directories in stubs/data, so no binary is kept in the repository.
 * A book zip holds the shared page script and style plus a generated placeholder audio file under
 * common/media; a chapter zip holds the chapter's info.xml, paper lists and question pages.
 */
final class ContentPacker {

    /** Name of the placeholder audio file the paper lists refer to (flag 0: common/media). */
    static final String AUDIO_NAME = "silence.wav";

    private ContentPacker() {
    }

    /** Zips the shared book files and the book's own directory, if any, plus the audio file. */
    static byte[] bookZip(File contentDir, String bookId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addDir(zip, new File(contentDir, "books/shared"), "");
        addDir(zip, new File(contentDir, "books/" + bookId), "");
        zip.putNextEntry(new ZipEntry("common/media/" + AUDIO_NAME));
        zip.write(silentWav(1));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** Zips a chapter's directory, entry names relative to it. */
    static byte[] chapterZip(File contentDir, String chapterId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addDir(zip, new File(contentDir, "chapters/" + chapterId), "");
        zip.close();
        return bytes.toByteArray();
    }

    private static void addDir(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                addDir(zip, file, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** A mono 8 kHz 8-bit PCM WAV file of the given seconds of silence. */
    static byte[] silentWav(int seconds) {
        int dataSize = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataSize);
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        writeLe(out, 36 + dataSize, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);     // PCM
        writeLe(out, 1, 2);     // channels
        writeLe(out, 8000, 4);  // sample rate
        writeLe(out, 8000, 4);  // byte rate
        writeLe(out, 1, 2);     // block align
        writeLe(out, 8, 2);     // bits per sample
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        writeLe(out, dataSize, 4);
        for (int i = 0; i < dataSize; i++) {
            out.write(128);     // 8-bit PCM silence
        }
        return out.toByteArray();
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    /** A plain cover: a PNG filled with a colour derived from the key. */
    static byte[] coverPng(String key) throws IOException {
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.5f, 0.8f)));
        g.fillRect(0, 0, 120, 160);
        g.setColor(Color.WHITE);
        g.fillRect(10, 10, 100, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
