/*
 * Command-line example that reads the HTML file named by the first argument and writes it in the
 * format chosen by the second argument's extension, with one PNG file per page for images.
 */
import com.melvatro.MELVATRO;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Converts an HTML file to the PDF, RTF or PNG named by the output file's extension. */
public class Convert {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java Convert.java in.html out.pdf|out.rtf|out.png");
            System.exit(1);
        }
        String out = args[1];
        // The extension is everything after the last dot, lower-cased. With no dot, lastIndexOf
        // gives -1 and the whole name is used, so "out" gives "out" and ends in the unknown-type
        // error.
        String ext = out.substring(out.lastIndexOf('.') + 1).toLowerCase();
        MELVATRO melvatro = new MELVATRO();
        // The input is parsed before the extension is checked, so an unknown type still reads the
        // HTML first.
        melvatro.readHTML(new File(args[0]).toURI().toURL());
        if (ext.equals("pdf")) {
            melvatro.writePDF(new FileOutputStream(out));
        } else if (ext.equals("rtf")) {
            melvatro.writeRTF(new FileOutputStream(out), true);
        } else if (ext.equals("png")) {
            byte[][] pages = melvatro.renderAsImages("png24");
            for (int i = 0; i < pages.length; i++) {
                // Page 1 keeps the given name. Later pages drop the last four characters and add a
                // number, e.g. out.png, out-2.png, out-3.png.
                String name = i == 0 ? out : out.substring(0, out.length() - 4) + "-" + (i + 1) + ".png";
                try (OutputStream os = new FileOutputStream(name)) {
                    os.write(pages[i]);
                }
            }
        } else {
            System.err.println("unknown output type: " + ext);
            System.exit(1);
        }
    }
}
