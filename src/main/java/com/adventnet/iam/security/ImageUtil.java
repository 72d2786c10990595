package com.adventnet.iam.security;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Validates the image data supplied as base64 data-uri-scheme string or file or inputstream or imageinputstream
 * and returns the BufferedImage, if it passes all the validations.
 * by default maxImageArea is 36000000 pixels or 36 mp(megapixels)
 */
public class ImageUtil {

	private static final Logger LOGGER = Logger.getLogger(ImageUtil.class.getName());

	public static final long  DEFAULT_MAX_IMAGE_AREA_IN_PIXELS = 36000000;

	public static final int DEFAULT_MAX_SUB_IMAGES = 25;

	/**
	 * Validates the imageFile for dimensions and returns bufferedImage
	 * 
	 * @param imgFile
	 * @return BufferedImage
	 * @throws IOException
	 */
	public static BufferedImage getBufferedImageWithDimensionsCheck(File imgFile) throws IOException
	{
		return getBufferedImageWithDimensionsCheckAPI(imgFile,DEFAULT_MAX_IMAGE_AREA_IN_PIXELS,1);
	}

	/**
	 * Validates the imageFile for dimensions and returns bufferedImage
	 * 
	 * @param imgFile
	 * @param maxImgAreaInPixels
	 * @return BufferedImage
	 * @throws IOException
	 */
	public static BufferedImage getBufferedImageWithDimensionsCheck(File imgFile,long maxImgAreaInPixels) throws IOException
	{
		return getBufferedImageWithDimensionsCheckAPI(imgFile,maxImgAreaInPixels,1);
	}

	/**
	 * Validates the base64URIString for dimensions and returns bufferedImage
	 * 
	 * @param base64URIString
	 * @return BufferedImage
	 * @throws IOException
	 */
	public static BufferedImage getBufferedImageWithDimensionsCheck(String base64URIString) throws IOException
	{
		return getBufferedImageWithDimensionsCheckAPI(base64URIString,DEFAULT_MAX_IMAGE_AREA_IN_PIXELS,1);
	}

	/**
	 * Validates the base64URIString for dimensions and returns bufferedImage
	 * 
	 * @param base64URIString
	 * @param maxImgAreaInPixels
	 * @return BufferedImage
	 * @throws IOException
	 */
	public static BufferedImage getBufferedImageWithDimensionsCheck(String base64URIString,long maxImgAreaInPixels) throws IOException
	{
		return getBufferedImageWithDimensionsCheckAPI(base64URIString,maxImgAreaInPixels,1);
	}

	/**
	 * Validates the imgData for image dimensions and return bufferedImage if it met the validation criteria
	 * @param imgData -- represents base64 data-uri-scheme format data or imageFile or inputStream or imageInputStream
	 * @param maxImgAreaInPixels -- maximum image area allowed
	 * @param imagesLimit -- maximum sub images allowed
	 * @return BufferedImage -- returns the bufferedImage
	 * @throws IOException
	 * @throws IAMSecurityException 
	 */
	private static BufferedImage getBufferedImageWithDimensionsCheckAPI(Object imgData,long maxImgAreaInPixels,int imagesLimit) throws IOException, 
	IAMSecurityException
	{
		if(SecurityUtil.isValid(imgData))
		{
			ImageReader reader = getDimensionsCheckedImageReader(imgData,maxImgAreaInPixels,imagesLimit);
			if(reader != null)
			{
				// the reader and the stream it reads are released once the image is read
				ImageInputStream stream = (ImageInputStream) reader.getInput();
				try
				{
					return reader.read(0);
				}
				finally
				{
					reader.dispose();
					stream.close();
				}
			}
			else
			{
				LOGGER.log(Level.SEVERE,"INVALID ARGUMENTS PASSED : Incorrect ImageData value is passed");
				throw new IAMSecurityException("INVALID_ARGUMENT(S)_PASSED");
			} 
		}
		else
		{
			LOGGER.log(Level.SEVERE,"INVALID ARGUMENTS PASSED : Null/Empty value is passed");
			throw new IAMSecurityException("INVALID_ARGUMENT(S)_PASSED");
		}
	}

	/**
	 * Validates the imgData for image dimensions
	 * @param imgData -- represents base64 data-uri-scheme format data or imageFile or inputStream or imageInputStream
	 * @param maxImgAreaInPixels -- maximum image area allowed
	 * @param imagesLimit -- maximum sub images allowed
	 * @return boolean -- true if the image passes the checks
	 * @throws IOException
	 * @throws IAMSecurityException 
	 */
	public static boolean checkDimensions(Object imgData,long maxImgAreaInPixels,int imagesLimit) throws IOException, 
	IAMSecurityException
	{
		ImageReader reader = getDimensionsCheckedImageReader(imgData,maxImgAreaInPixels,imagesLimit);
		if(reader != null)
		{
			reader.dispose();
			if (reader.getInput() instanceof ImageInputStream) 
			{
				ImageInputStream inputStream = (ImageInputStream) reader.getInput();
				inputStream.close();
				return true;
			}
		}
		
		// if all the above criteria returns false or null then we have to return the false.
		return false;
	}

	private static ImageReader getDimensionsCheckedImageReader(Object imgData,long maxImgAreaInPixels,int imagesLimit) throws IOException, 
	IAMSecurityException
	{
		ImageInputStream stream = null;
		if(SecurityUtil.isValid(imgData))
		{
			byte[] byteValue = null;
			if(imgData instanceof String && imgData.toString().contains("base64,"))
			{
				// incrementing the offset so we can get only original data.
				String encodingPrefix = "base64,";
				String value = imgData.toString();
				int contentStartIndex = value.indexOf(encodingPrefix) + encodingPrefix.length();
				byteValue = Base64.decodeBase64(value.substring(contentStartIndex));
				stream = ImageIO.createImageInputStream(new ByteArrayInputStream(byteValue));
			}	
			else if(imgData instanceof File)
			{
				stream = ImageIO.createImageInputStream(imgData);
			}
			else if(imgData instanceof InputStream)
			{
				//if the imgData is inputstream then the whole stream is read into memory before reading the image
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				IOUtils.copy((InputStream)imgData, baos);
				byteValue = baos.toByteArray();
				stream = ImageIO.createImageInputStream(new ByteArrayInputStream(byteValue));
			}
			else if(imgData instanceof ImageInputStream)
			{
				stream = (ImageInputStream)imgData;
			}
			else
			{
				throw new UnsupportedOperationException();
			}
			
			if(stream != null) 
			{
				Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
				if (readers.hasNext()) 
				{
					ImageReader reader = readers.next();
					try
					{
						reader.setInput(stream,false,true);
						int numImages = reader.getNumImages(true);
						if(numImages > imagesLimit)
						{
							LOGGER.log(Level.SEVERE,"SUB IMAGES_LIMIT_EXCEEDED : {0} MAX_LIMIT_ALLOWED : {1}",new Object[]{numImages,imagesLimit});
							throw new IAMSecurityException("SUBIMAGES_LIMIT_EXCEEDED");
						}
						
						for (int imageIndex = 0; imageIndex < numImages; imageIndex++) 
						{
							int width = reader.getWidth(imageIndex);
							int height = reader.getHeight(imageIndex);
							
							// using of BigInteger to check in case of overflow since large number can be sent from attacker
							BigInteger imageAreaInPixels = BigInteger.valueOf(width).multiply(BigInteger.valueOf(height));
							if(imageAreaInPixels.compareTo(BigInteger.valueOf(maxImgAreaInPixels))==1)
							{
								LOGGER.log(Level.SEVERE,"IMAGE_DIMENSIONS_EXCEEDED : {0} MAX_DIMENSIONS_ALLOWED : {1}",new Object[]{imageAreaInPixels,maxImgAreaInPixels});
								throw new IAMSecurityException("IMAGE_DIMENSIONS_EXCEEDED");
							}
						}
						return reader;
					}
					catch(IOException | RuntimeException e)
					{
						// a failed check releases the reader, and the stream when it was opened here
						reader.dispose();
						if(stream != imgData)
						{
							stream.close();
						}
						throw e;
					}
				}
				else
				{
					if(stream != imgData)
					{
						stream.close();
					}
					throw new IAMSecurityException("UNSUPPORTED_IMAGE_FORMAT");
				}
			}
			else
			{
				LOGGER.log(Level.SEVERE,"INVALID ARGUMENTS PASSED : Incorrect ImageData value is passed");
			} 
		}
		else
		{
			LOGGER.log(Level.SEVERE,"INVALID ARGUMENTS PASSED : Null/Empty value is passed");
		}
		throw new IAMSecurityException("INVALID_ARGUMENT(S)_PASSED");
	}
}
