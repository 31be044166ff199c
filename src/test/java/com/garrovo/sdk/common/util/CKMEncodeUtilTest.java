/*
 * Checks CKMEncodeUtil by encoding text, decoding the BMP bytes back with ZXing, and checking
 * header fields and pixel sizes. Each test sets options on a fresh encoder and calls encode or
 * encode_data. It then reads the size getters, which give a negative result before any encode.
 * Image sizes follow quiet zones plus modules times module size. With the defaults of 16-pixel
 * quiet zones and 4-pixel modules, "hello" gives 16 + 21 × 4 + 16 = 116.
 */
package com.garrovo.sdk.common.util;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class CKMEncodeUtilTest {
	/* QR codes of "hello" are 21 x 21 modules */
	CKMEncodeUtil enc = new CKMEncodeUtil();

	static BufferedImage image(byte[] bmp) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(bmp));
	}

	/**
	 * Flattens the image to packed RGB ints so ZXing can binarize it; decode throws when no symbol
	 * is found, which fails the test.
	 */
	static Result read(byte[] bmp) throws Exception {
		BufferedImage img = image(bmp);
		int w = img.getWidth(), h = img.getHeight();
		RGBLuminanceSource source = new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
	}

	/**
	 * BMP header fields are little-endian, hence the explicit byte order.
	 */
	static int int_at(byte[] bmp, int offset) {
		return ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}

	@Test
	void create_sets_the_defaults() {
		assertEquals(300, enc.get_dpi());
		assertEquals(0x000000, enc.get_dark_color());
		assertEquals(0xFFFFFF, enc.get_light_color());
		assertEquals(1, enc.get_dark_bit());
		assertEquals("BMP", enc.get_image_format());
		assertTrue(enc.get_image_size() < 0);
	}

	@Test
	void encodes_text_as_a_qr_code() throws Exception {
		byte[] text = "hello".getBytes();
		assertEquals(0, enc.encode_data(text, text.length));
		byte[] bmp = new byte[enc.get_image_size()];
		assertEquals(bmp.length, enc.get_image_data(bmp));
		assertTrue(enc.get_image_data(new byte[bmp.length - 1]) < 0);
		Result result = read(bmp);
		assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
		assertEquals("hello", result.getText());
		// Both a length of zero and a length past the array's end are rejected.
		assertTrue(enc.encode_data(text, 0) < 0);
		assertTrue(enc.encode_data(text, text.length + 1) < 0);
		assertNull(enc.encode(""));
	}

	@Test
	void one_row_is_a_code_128_bar_code() throws Exception {
		assertEquals(0, enc.set_encode_rows(1));
		Result result = read(enc.encode("CKM-128"));
		assertEquals(BarcodeFormat.CODE_128, result.getBarcodeFormat());
		assertEquals("CKM-128", result.getText());
		// Four pixels of bar height sit between 16-pixel quiet zones above and below.
		assertEquals(16 + 4 + 16, enc.get_image_height(0, 0));
	}

	@Test
	void rows_and_cols_ask_for_a_bigger_qr_code() throws Exception {
		assertEquals(0, enc.set_encode_rows(30));
		assertEquals("hello", read(enc.encode("hello")).getText());
		// Asking for 30 rows gives the next QR size up, 33 modules; in the same way, 26 columns
		// gives 29 below.
		assertEquals(32 + 33 * 4, enc.get_image_width(0, 0));
		enc.set_encode_rows(0);
		assertEquals(0, enc.set_encode_cols(26));
		enc.encode("hello");
		assertEquals(32 + 29 * 4, enc.get_image_width(0, 0));
		enc.set_encode_cols(21);
		// 100 characters do not fit in 21 columns, so encode returns null.
		assertNull(enc.encode("x".repeat(100)));
		assertTrue(enc.set_encode_rows(-1) < 0);
	}

	@Test
	void module_size_scales_the_image() throws Exception {
		assertEquals(0, enc.set_module_size(2));
		assertEquals("hello", read(enc.encode("hello")).getText());
		// The quiet zones stay 32 pixels in total while only the modules shrink to 2 pixels.
		assertEquals(32 + 21 * 2, enc.get_image_height(0, 0));
		assertEquals(0, enc.set_module_width(3));
		assertEquals(0, enc.set_module_height(5));
		enc.encode("hello");
		assertEquals(32 + 21 * 3, enc.get_image_width(0, 0));
		assertEquals(32 + 21 * 5, enc.get_image_height(0, 0));
		assertTrue(enc.set_module_size(0) < 0);
	}

	@Test
	void quiet_zones_frame_the_symbol() throws Exception {
		assertEquals(0, enc.set_qz_size(0));
		enc.encode("hello");
		// Without quiet zones the image is just 21 × 4 = 84 pixels each way.
		assertEquals(84, enc.get_image_width(0, 0));
		assertEquals(84, enc.get_image_height(0, 0));
		assertEquals(0, enc.set_qz_left(1));
		assertEquals(0, enc.set_qz_right(2));
		assertEquals(0, enc.set_qz_top(3));
		assertEquals(0, enc.set_qz_bottom(4));
		BufferedImage img = image(enc.encode("hello"));
		// The width is 84 + 1 + 2 = 87 and the height is 84 + 3 + 4 = 91.
		assertEquals(87, img.getWidth());
		assertEquals(91, img.getHeight());
		// Pixel (1, 3) is the first symbol pixel after the left and top quiet zones, while pixel
		// (0, 3) is still quiet zone.
		assertEquals(0x000000, img.getRGB(1, 3) & 0xFFFFFF);
		assertEquals(0xFFFFFF, img.getRGB(0, 3) & 0xFFFFFF);
		assertTrue(enc.set_qz_size(-1) < 0);
	}

	@Test
	void dpi_is_the_header_resolution() {
		assertEquals(0, enc.set_dpi(254));
		assertEquals(254, enc.get_dpi());
		// Offset 38 is the horizontal pixels-per-metre field, and 254 dpi / 0.0254 m = 10000.
		assertEquals(10000, int_at(enc.encode("hello"), 38));
		assertTrue(enc.set_dpi(0) < 0);
	}

	@Test
	void colours_fill_the_palette() throws Exception {
		assertEquals(0, enc.set_dark_color(0x112233));
		assertEquals(0, enc.set_light_color(0x445566));
		assertEquals(0x112233, enc.get_dark_color());
		assertEquals(0x445566, enc.get_light_color());
		BufferedImage img = image(enc.encode("hello"));
		// Pixel (16, 16) lies in the dark top-left finder pattern, and (0, 0) lies in the light
		// quiet zone.
		assertEquals(0x112233, img.getRGB(16, 16) & 0xFFFFFF);
		assertEquals(0x445566, img.getRGB(0, 0) & 0xFFFFFF);
	}

	@Test
	void dark_bit_is_the_bit_of_dark_pixels() throws Exception {
		/* the top left module is dark: its first pixel is bit 0x80 of byte 2 of the row 16 from the top */
		int dark_pixel = 62 + (116 - 1 - 16) * 16 + 2;
		assertEquals(0x80, enc.encode("hello")[dark_pixel] & 0x80);
		assertEquals(0, enc.set_dark_bit(0));
		assertEquals(0, enc.get_dark_bit());
		byte[] bmp = enc.encode("hello");
		assertEquals(0, bmp[dark_pixel] & 0x80);
		// With dark bit 0, palette entry 0 at offset 54 holds the dark colour, so the image still
		// decodes.
		assertEquals(0x000000, int_at(bmp, 54));
		assertEquals("hello", read(bmp).getText());
		assertTrue(enc.set_dark_bit(2) < 0);
	}

	@Test
	void bmp_is_the_one_image_format() {
		assertEquals(0, enc.set_image_format("BMP"));
		assertTrue(enc.set_image_format("PNG") < 0);
		assertEquals("BMP", enc.get_image_format());
	}

	@Test
	void image_size_turns_with_the_rotation() {
		assertTrue(enc.get_image_width(0, 0) < 0);
		enc.set_module_height(8);
		enc.encode("hello");
		int w = 32 + 21 * 4, h = 32 + 21 * 8;
		for (int rot = 0; rot < 360; rot += 90) {
			// At 90 and 270 degrees the width and height swap.
			assertEquals(rot % 180 == 0 ? w : h, enc.get_image_width(rot, 0));
			assertEquals(rot % 180 == 0 ? h : w, enc.get_image_height(rot, 0));
		}
		// An angle between quarter turns, or a nonzero second argument, gives a negative result.
		assertTrue(enc.get_image_width(45, 0) < 0);
		assertTrue(enc.get_image_width(0, 1) < 0);
	}
}
