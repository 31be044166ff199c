import com.garrovo.sdk.common.util.CKMEncodeUtil;
import java.nio.file.Files;
import java.nio.file.Path;

/* Encodes the text into a BMP image: java Encode.java text out.bmp [rows] (rows 1: a bar code) */
public class Encode {
	public static void main(String[] args) throws Exception {
		CKMEncodeUtil enc = new CKMEncodeUtil();
		if (args.length > 2)
			enc.set_encode_rows(Integer.parseInt(args[2]));
		byte[] image = enc.encode(args[0]);
		// encode returns null when the text is empty or does not fit the requested size.
		if (image == null) {
			System.err.println("cannot encode: " + args[0]);
			System.exit(1);
		}
		Files.write(Path.of(args[1]), image);
		// The first argument is a rotation in degrees; 0 gives the unrotated size.
		System.out.println(args[1] + ": " + enc.get_image_width(0, 0) + " x " + enc.get_image_height(0, 0));
	}
}
