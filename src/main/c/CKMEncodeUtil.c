/*
 * The jni module of CKMEncodeUtil: encodes text with libzint and draws the symbol as a BMP image.
 */

#include <jni.h>
#include <limits.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include <zint.h>

/*! The encoder state, kept at the start of the java handle m_enc */
struct encoder {
	jint rows, cols;
	jint module_width, module_height;
	jint qz_left, qz_right, qz_top, qz_bottom;
	jint dpi, dark_color, light_color, dark_bit;
	jint image_width, image_height, image_size;
	unsigned char *image;
};

#define BMP_HEADER_SIZE 62

static void load(JNIEnv *env, jbyteArray retn, struct encoder *enc)
{
	(*env)->GetByteArrayRegion(env, retn, 0, sizeof(*enc), (jbyte *)enc);
}

static void store(JNIEnv *env, jbyteArray retn, struct encoder *enc)
{
	(*env)->SetByteArrayRegion(env, retn, 0, sizeof(*enc), (jbyte *)enc);
}

/*! Writes value to count fields from offset on, when it lies in min..max */
static jint set_fields(JNIEnv *env, jbyteArray retn, size_t offset, int count, jint value, jint min, jint max)
{
	if (value < min || value > max)
		return -1;
	while (count--)
		(*env)->SetByteArrayRegion(env, retn, offset + count * sizeof(jint), sizeof(jint), (jbyte *)&value);
	return 0;
}

static jint get_field(JNIEnv *env, jbyteArray retn, size_t offset)
{
	jint value;
	(*env)->GetByteArrayRegion(env, retn, offset, sizeof(value), (jbyte *)&value);
	return value;
}

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_garrovo_sdk_common_util_CKMEncodeUtil_##name

/*! A setter of count fields from field on, taking min..max */
#define SETTER(name, field, count, min, max) \
JNI(jint, name)(JNIEnv *env, jobject obj, jbyteArray retn, jint value) \
{ \
	return set_fields(env, retn, offsetof(struct encoder, field), count, value, min, max); \
}

#define GETTER(name, field) \
JNI(jint, name)(JNIEnv *env, jobject obj, jbyteArray retn) \
{ \
	return get_field(env, retn, offsetof(struct encoder, field)); \
}

JNI(jint, create_1jni)(JNIEnv *env, jobject obj, jbyteArray retn)
{
	struct encoder enc = {
		.module_width = 4, .module_height = 4,
		.qz_left = 16, .qz_right = 16, .qz_top = 16, .qz_bottom = 16,
		.dpi = 300, .dark_color = 0x000000, .light_color = 0xFFFFFF, .dark_bit = 1,
	};
	store(env, retn, &enc);
	return 0;
}

JNI(void, destroy_1jni)(JNIEnv *env, jobject obj, jbyteArray retn)
{
	struct encoder enc;

	load(env, retn, &enc);
	free(enc.image);
	enc.image = NULL;
	store(env, retn, &enc);
}

SETTER(set_1encode_1rows_1jni, rows, 1, 0, INT_MAX)
SETTER(set_1encode_1cols_1jni, cols, 1, 0, INT_MAX)
SETTER(set_1module_1size_1jni, module_width, 2, 1, INT_MAX)
SETTER(set_1module_1width_1jni, module_width, 1, 1, INT_MAX)
SETTER(set_1module_1height_1jni, module_height, 1, 1, INT_MAX)
SETTER(set_1qz_1size_1jni, qz_left, 4, 0, INT_MAX)
SETTER(set_1qz_1left_1jni, qz_left, 1, 0, INT_MAX)
SETTER(set_1qz_1right_1jni, qz_right, 1, 0, INT_MAX)
SETTER(set_1qz_1top_1jni, qz_top, 1, 0, INT_MAX)
SETTER(set_1qz_1bottom_1jni, qz_bottom, 1, 0, INT_MAX)
SETTER(set_1dpi_1jni, dpi, 1, 1, INT_MAX)
GETTER(get_1dpi_1jni, dpi)
SETTER(set_1dark_1color_1jni, dark_color, 1, INT_MIN, INT_MAX)
GETTER(get_1dark_1color_1jni, dark_color)
SETTER(set_1light_1color_1jni, light_color, 1, INT_MIN, INT_MAX)
GETTER(get_1light_1color_1jni, light_color)
SETTER(set_1dark_1bit_1jni, dark_bit, 1, 0, 1)
GETTER(get_1dark_1bit_1jni, dark_bit)

/*! BMP is the one format */
JNI(jint, set_1image_1format_1jni)(JNIEnv *env, jobject obj, jbyteArray retn, jbyteArray format)
{
	jbyte name[3];
	if ((*env)->GetArrayLength(env, format) != 3)
		return -1;
	(*env)->GetByteArrayRegion(env, format, 0, 3, name);
	return memcmp(name, "BMP", 3) ? -1 : 0;
}

JNI(jint, get_1image_1format_1jni)(JNIEnv *env, jobject obj, jbyteArray retn, jbyteArray format)
{
	(*env)->SetByteArrayRegion(env, format, 0, 3, (jbyte *)"BMP");
	return 3;
}

static void put_le(unsigned char *p, unsigned int value, int bytes)
{
	while (bytes--) {
		*p++ = value;
		value >>= 8;
	}
}

/*! Draws the symbol as a 1 bit BMP whose palette entry dark_bit is the dark colour */
static unsigned char *draw_bmp(struct encoder *enc, struct zint_symbol *sym)
{
	int width = enc->qz_left + sym->width * enc->module_width + enc->qz_right;
	int height = enc->qz_top + sym->rows * enc->module_height + enc->qz_bottom;
	int stride = (width + 31) / 32 * 4;
	int size = BMP_HEADER_SIZE + stride * height;
	int ppm = (enc->dpi * 10000 + 127) / 254;
	unsigned char *bmp = malloc(size);
	int x, y, mx, my;

	if (!bmp)
		return NULL;
	memset(bmp, 0, BMP_HEADER_SIZE);
	memcpy(bmp, "BM", 2);
	put_le(bmp + 2, size, 4);
	put_le(bmp + 10, BMP_HEADER_SIZE, 4);
	put_le(bmp + 14, 40, 4);
	put_le(bmp + 18, width, 4);
	put_le(bmp + 22, height, 4);
	put_le(bmp + 26, 1, 2);
	put_le(bmp + 28, 1, 2);
	put_le(bmp + 34, stride * height, 4);
	put_le(bmp + 38, ppm, 4);
	put_le(bmp + 42, ppm, 4);
	put_le(bmp + 46, 2, 4);
	put_le(bmp + 54 + 4 * !enc->dark_bit, enc->light_color, 3);
	put_le(bmp + 54 + 4 * enc->dark_bit, enc->dark_color, 3);
	memset(bmp + BMP_HEADER_SIZE, enc->dark_bit ? 0x00 : 0xFF, stride * height);
	for (y = 0; y < sym->rows * enc->module_height; y++) {
		unsigned char *row = bmp + BMP_HEADER_SIZE + (height - 1 - enc->qz_top - y) * stride;
		for (x = 0; x < sym->width * enc->module_width; x++) {
			mx = x / enc->module_width;
			my = y / enc->module_height;
			if (sym->encoded_data[my][mx >> 3] >> (mx & 7) & 1)
				row[(enc->qz_left + x) >> 3] ^= 0x80 >> ((enc->qz_left + x) & 7);
		}
	}
	enc->image_width = width;
	enc->image_height = height;
	enc->image_size = size;
	return bmp;
}

/*! A QR code of the smallest version whose side covers rows and cols, or a Code 128 bar code for one row */
JNI(jint, encode_1data_1jni)(JNIEnv *env, jobject obj, jbyteArray retn, jbyteArray text, jint text_len)
{
	struct encoder enc;
	struct zint_symbol *sym;
	jbyte *data;
	int side, version, ret;

	if (text_len < 1 || text_len > (*env)->GetArrayLength(env, text))
		return -1;
	load(env, retn, &enc);
	side = enc.rows > enc.cols ? enc.rows : enc.cols;
	version = side < 2 ? 0 : side <= 21 ? 1 : (side - 14) / 4;
	if (version > 40)
		return -1;
	sym = ZBarcode_Create();
	if (!sym)
		return -1;
	sym->symbology = enc.rows == 1 ? BARCODE_CODE128 : BARCODE_QRCODE;
	if (enc.rows != 1)
		sym->option_2 = version;
	data = (*env)->GetByteArrayElements(env, text, NULL);
	ret = ZBarcode_Encode(sym, (unsigned char *)data, text_len);
	(*env)->ReleaseByteArrayElements(env, text, data, JNI_ABORT);
	if (ret < ZINT_ERROR) {
		free(enc.image);
		enc.image = draw_bmp(&enc, sym);
		store(env, retn, &enc);
	}
	ZBarcode_Delete(sym);
	return ret < ZINT_ERROR && enc.image ? 0 : -1;
}

/*! The image side seen turned by rot degrees: the height when swap is set */
static jint image_side(JNIEnv *env, jbyteArray retn, jint rot, jint symbol_index, int swap)
{
	struct encoder enc;

	load(env, retn, &enc);
	if (!enc.image || symbol_index != 0 || rot % 90 || rot < 0 || rot > 270)
		return -1;
	return (rot / 90 + swap) % 2 ? enc.image_height : enc.image_width;
}

JNI(jint, get_1image_1width_1jni)(JNIEnv *env, jobject obj, jbyteArray retn, jint rot, jint symbol_index)
{
	return image_side(env, retn, rot, symbol_index, 0);
}

JNI(jint, get_1image_1height_1jni)(JNIEnv *env, jobject obj, jbyteArray retn, jint rot, jint symbol_index)
{
	return image_side(env, retn, rot, symbol_index, 1);
}

JNI(jint, get_1image_1size_1jni)(JNIEnv *env, jobject obj, jbyteArray retn)
{
	struct encoder enc;

	load(env, retn, &enc);
	return enc.image ? enc.image_size : -1;
}

JNI(jint, get_1image_1data_1jni)(JNIEnv *env, jobject obj, jbyteArray retn, jbyteArray image_data)
{
	struct encoder enc;

	load(env, retn, &enc);
	if (!enc.image || (*env)->GetArrayLength(env, image_data) < enc.image_size)
		return -1;
	(*env)->SetByteArrayRegion(env, image_data, 0, enc.image_size, (jbyte *)enc.image);
	return enc.image_size;
}
