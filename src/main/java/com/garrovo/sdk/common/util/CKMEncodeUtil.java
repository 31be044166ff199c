package com.garrovo.sdk.common.util;

/*
 * Uses jni to generate QRCode or BarCode images.
 */

public class CKMEncodeUtil { 
	/* load jni module */
	static {
		// Runs once when the class is first initialized, so a missing native library fails class
		// loading rather than a later call.
		System.loadLibrary("CKMEncodeUtil");
	} 

	/**
	 * Every native method takes m_enc as its first argument, so all of them act on this instance's
	 * own state buffer.
	 */
	private native int 	    create_jni (byte[] retn);
	private native void 	destroy_jni (byte[] retn);
	private native int 	    set_encode_rows_jni (byte[] retn, int unitCount);
	private native int      set_encode_cols_jni (byte[] retn, int unitCount);
	private native int 	    set_module_size_jni (byte[] retn, int size_pixels);
	private native int 	    set_module_width_jni (byte[] retn, int width_pixels);
	private native int 	    set_module_height_jni (byte[] retn, int height_pixels);
	private native int      set_qz_size_jni (byte[] retn, int size_pixels);
	private native int 	    set_qz_left_jni (byte[] retn, int size_pixels);
	private native int 	    set_qz_right_jni (byte[] retn, int size_pixels);
	private native int      set_qz_top_jni (byte[] retn, int size_pixels);
	private native int      set_qz_bottom_jni (byte[] retn, int size_pixels);
	private native int      set_dpi_jni (byte[] retn, int dpi);
	private native int      get_dpi_jni (byte[] retn);
	private native int      set_dark_color_jni (byte[] retn, int rgb32);
	private native int      get_dark_color_jni (byte[] retn);
	private native int      set_light_color_jni (byte[] retn, int rgb32);
	private native int      get_light_color_jni (byte[] retn);
	private native int      set_dark_bit_jni (byte[] retn, int dark_bit);
	private native int      get_dark_bit_jni (byte[] retn);
	private native int      set_image_format_jni (byte[] retn, byte[] format);
	private native int      get_image_format_jni (byte[] retn, byte[] format);
	private native int 	    encode_data_jni (byte[] retn, byte[] text, int text_len);
	private native int 	    get_image_width_jni (byte[] retn, int rotate, int symbol_index);
	private native int 	    get_image_height_jni (byte[] retn, int rotate, int symbol_index);
	private native int 	    get_image_size_jni (byte[] retn);
	private native int 	    get_image_data_jni (byte[] retn, byte[] image_data);

	/* the jni handle length */
	private static final int ENC_HANDLE_SIZE   =  1024 * 100;
	/**
	 * Fixed 100 KiB buffer handed to native code as the encoder's state; each instance allocates
	 * its own, and it is never resized.
	 */
	private byte[]     m_enc = new byte [ENC_HANDLE_SIZE];
	
	/* The constructor function. The initialization of class uses \ref create_jni */
	public CKMEncodeUtil() {
		// Must run before any setter or encode call, since they all read the state prepared here.
		create_jni (m_enc);
	}
	
	/* The destructor. The release of class uses \ref destroy_jni */
	@Override
	protected void finalize() {
		// Called only when the garbage collector finalizes this object, so release of native state
		// happens at an unspecified time.
		destroy_jni(m_enc);
	} 
	
	/*! Set the encode data rows
	* @param[in] unitCount : the encode row count
	* @return    0 OK 
	* @return    <0 error */
	public int set_encode_rows(int unitCount) {
		return set_encode_rows_jni(m_enc, unitCount);
	}
	
	/*! Set the encode data columns
	* @param[in] unitCount : the encode column count
	* @return    0 OK 
	* @return    <0 error */
	public int set_encode_cols (int unitCount) {
		return set_encode_cols_jni(m_enc, unitCount);
	}
	
	/*! Set the encoder module size. Module is a encoder element unit.
	* @param[in] module_size : module size(pixels)
	* @return    0 OK 
	* @return    <0 error */
	public int set_module_size (int module_size) {
		return set_module_size_jni(m_enc, module_size);
	}
	
	/*! Set the encoder module width. Module is a encoder element unit.
	* @param[in] width : module width(pixels)
	* @return    0 OK 
	* @return    <0 error */
	public int set_module_width (int width) {
		return set_module_width_jni(m_enc, width);
	}
	
	/*! Set the encoder module height. Module is a encoder element unit.
	* @param[in] height : module height(pixels)
	* @return    0 OK 
	* @return    <0 error */
	public int set_module_height (int height) {
		return set_module_height_jni(m_enc, height);
	}
	
	/*! QuietZone is the margin spacing around the bar code of symbol.
	*  @brief Set QuietZone size, left/right/top/bottom have the same value.
	* @param[in] qzSize : QuietZone is the margin spacing around the symbol Quiet zone/Quiet band.
	* @return    0 OK 
	* @return    <0 error */
	public int set_qz_size (int qzSize) {
		return set_qz_size_jni(m_enc, qzSize);
	}
	
	/*! QuietZone is the margin spacing around the bar code of symbol.
	* QuietZone size, left/right/top/bottom have their own value.
	* param[in] qz_size : is the margin spacing at the left of the symbol.
	* @return    0 OK 
	* @return    <0 error */
	public int set_qz_left (int qz_size) {
		return set_qz_left_jni (m_enc, qz_size);
	}
	
	/*! QuietZone is the margin spacing around the bar code of symbol.
	* QuietZone size, left/right/top/bottom have their own value.
	* param[in] qz_size : is the margin spacing at the right of the symbol.
	* @return    0 OK 
	* @return    <0 error */
	public int set_qz_right (int qz_size) {
		return set_qz_right_jni(m_enc, qz_size);
	}
	
	/*! QuietZone is the margin spacing around the bar code of symbol.
	* QuietZone size, left/right/top/bottom have their own value.
	* param[in] qz_size : is the margin spacing at the top of the symbol.
	* @return    0 OK 
	* @return    <0 error */
	public int set_qz_top (int qz_size) {
		return set_qz_top_jni(m_enc, qz_size);
	}
	
	/*! QuietZone is the margin spacing around the bar code of symbol.
	* QuietZone size, left/right/top/bottom have their own value.
	* param[in] qz_size : is the margin spacing at the bottom of the symbol.
	* @return    0 OK 
	* @return    <0 error */
	public int set_qz_bottom (int qz_size) {
		return set_qz_bottom_jni(m_enc, qz_size);
	}
	
	/*! Set encode dpi.
	* @param[in] dpi : encode DPI(dots per inch)
	* @return    0 OK 
	* @return    <0 error */
	public int set_dpi (int dpi) {
		return set_dpi_jni(m_enc, dpi);
	}
	
	/*! Get encode dpi.
	* @return    encode DPI > 0 OK 
	* @return    <0 error */
	public int get_dpi (){
		return get_dpi_jni(m_enc);
	}
	
	/*! Set encode dark color.
	* @param[in] rgb32 : RGB color value 
	* @return    <0 error */
	public int set_dark_color (int rgb32) {
		return set_dark_color_jni(m_enc, rgb32);
	}
	
	/*! Get encode dark color.
	* @return    rgb32
	* @return    <0 error */
	public int get_dark_color() {
		return get_dark_color_jni(m_enc);
	}
	
	/*! Set encode light color.
	* @param[in] rgb32 : RGB color value 
	* @return    <0 error */
	public int set_light_color (int rgb32) {
		return set_light_color_jni(m_enc, rgb32);
	}
	
	/*! Get encode light color.
	* @return    rgb32
	* @return    <0 error */
	public int get_light_color() {
		return get_light_color_jni(m_enc);
	}
	
	/*! Set dark bit width.
	* @param[in] dark_bit : dark bit width 
	* @return    <0 error */
	public int set_dark_bit (int dark_bit) {
		return set_dark_bit_jni(m_enc, dark_bit);
	}
	
	/*! Get dark bit width.
	* @return    dark bit width   
	* @return    <0 error */
	public int get_dark_bit() {
		return get_dark_bit_jni(m_enc);
	}
	
	/*! set generate image format.
	* @param[in] format :  the image format name
	* @return    =0 OK
	* @return    <0 error */
	public int set_image_format (String format) {
		// Uses the platform default charset and passes the whole array, so the name's length is
		// the array length.
		byte[] barr = format.getBytes();
		return set_image_format_jni(m_enc, barr);
	}
	
	/*! get generate image format
	* @return   image format, empty on error  */
	public String get_image_format() {
		// The format name read back fits in at most 10 bytes.
		byte barr[] = new byte[10];
		// A positive return is taken as the number of bytes written into barr.
		int ret = get_image_format_jni(m_enc,barr);
		// Zero and negative results both map to an empty string, so callers cannot tell an error
		// from an empty name.
		if(ret <= 0)
			return "";
		return new String(barr,0,ret);
	}
	
	/*! Encode the text data to an image.
	* @param[in] text :  the text buffer
	* @param[in] text_len :  the text length in bytes
	* @return     >=0 OK 
	* @return     <0 error  */
	public int encode_data (byte[] text, int text_len) {
		return encode_data_jni(m_enc, text, text_len);
	}
	
	/*! Get encode image symbol width.
	* @param[in] rot :  rotation
	* @param[in] symbol_index : symbol index
	* @return    >0 OK 
	* @return    <0 error */
	public int get_image_width (int rot, int symbol_index) {
		return get_image_width_jni(m_enc, rot, symbol_index);
	}
	
	/*! Get encode image symbol height.
	* @param[in] rot :  rotation
	* @param[in] symbol_index: symbol index
	* @return    >0 OK 
	* @return    <0 error */
	public int get_image_height (int rot, int symbol_index) {
		return get_image_height_jni(m_enc, rot, symbol_index);
	}
	
	/*! Get the number of bytes for the image.
	* @return    >0 : byte count
	* @return    <0 : error */
	public int get_image_size() {
		return get_image_size_jni(m_enc);
	}
	
	/*! Get the image data.
	* @param[out] image_data :  the image data storing buffer.
	* @return      >0 OK
	* @return      <0 error */
	public int get_image_data(byte[] image_data) {
		return get_image_data_jni(m_enc, image_data);
	}
	
	/*! Get encoded image binary data, or null on error */
	public byte[] encode (String text) {
		
		// Uses the platform default charset, so the same text can encode to different bytes on
		// different platforms.
		byte[] barr = text.getBytes();
		// The length passed is in bytes, not characters; for example, a single accented letter can
		// be two bytes in UTF-8.
		int ret = encode_data(barr, barr.length);
		// Each step returns null on a negative result, so a null from encode does not tell which
		// step failed.
		if(ret < 0)
			return null;
		// Queried only after encode_data, since the size belongs to the image just produced.
		ret = get_image_size();
		if(ret < 0)
			return null;
		// The buffer is sized exactly to the reported byte count; a count of 0 passes the check
		// above and gives an empty array.
		barr = new byte[ret];
		ret = get_image_data(barr);
		if(ret < 0)
			return null;
		return barr;
	}
};
