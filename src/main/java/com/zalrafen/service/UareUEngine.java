/*
 * Serves fingerprint requests that arrive as Android Messages, and answers each one through the
 * owning CredenceService. A request Bundle carries the image in one of four forms: a Bitmap, an
 * image file path, a WSQ byte array or a WSQ file path. The handlers turn images into a buffer of
 * one grayscale byte per pixel with Utils.toGrayscale, then hand it to UareU SDK objects from
 * UareUGlobal for NFIQ scoring, template (FMD) creation, comparison or WSQ compression. A
 * successful reply reuses the request's what code, carries RESULT_OK in arg1 and puts its results
 * in a fresh Bundle. Failures go back through sendErrorMessageToClient or as a RESULT_FAIL
 * message.
 */
package com.zalrafen.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.digitalpersona.uareu.Compression;
import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Importer;
import com.digitalpersona.uareu.Quality;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.zalrimex.ServiceConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

class UareUEngine {

    private static final String TAG = UareUEngine.class.getName();
    /**
     * This resolution is passed to every quality, template and compression call, so all images are
     * treated as scanned at this resolution.
     */
    private static final int RESOLUTION = 500;
    /**
     * Together with the suffix, this names the single file, fingerprint.wsq in external storage,
     * that compressImage writes on each call.
     */
    private static final String FINGERPRINT_FILENAME_BASE = "fingerprint";
    private static final String FINGERPRINT_WSQ_FILENAME_SUFFIX = ".wsq";

    // Object reference to the parent service.
    private CredenceService service;

    // Instantiate new UareUEngine class (fingerprint engine).
    UareUEngine(CredenceService credenceService) {
        // Every reply, successful or not, is sent through this service reference.
        this.service = credenceService;
    }

    /**
     * Handles a quality request. It looks for a Bitmap under FP_BITMAP first and falls back to
     * decoding the file named by FP_FILEPATH. On success it replies with the NFIQ score under
     * FINGER_QUALITY.
     */
    void getQuality(Message incoming_msg) {
        Log.d(TAG, "getQuality invoked");
        Bundle bundle = incoming_msg.getData();
        // A message without data gets an error reply that carries the request's what code.
        if (null == bundle) {
            service.sendErrorMessageToClient(incoming_msg.what);
        } else {
            Bitmap image_bitmap = null;

            try {
                image_bitmap = bundle.getParcelable("FP_BITMAP");
                Log.d(TAG, "getQuality invoked, bitmap received");
            } catch (Exception e) {
                Log.d(TAG, "failed to receive bitmap from the message");
                // A failed extraction replies with RESULT_FAIL under the GET_FINGER_QUALITY
                // command rather than the incoming what code.
                sendMessageToClient(ServiceConstants.GET_FINGER_QUALITY, ServiceConstants.RESULT_FAIL, null);
                return;
            }
            // This is consulted only when no Bitmap was parceled. A missing FP_FILEPATH leaves
            // image_bitmap null, which leads to the error reply below.
            if (null == image_bitmap) {
                Log.d(TAG, "getQuality invoked, no bitmap received");
                try {
                    String img_filepath = bundle.getString("FP_FILEPATH");
                    if (null != img_filepath) {
                        image_bitmap = BitmapFactory.decodeFile(img_filepath);
                        Log.d(TAG, "getQuality invoked, Image path received");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "no bitmap received from the message");
                    sendMessageToClient(ServiceConstants.GET_FINGER_QUALITY, ServiceConstants.RESULT_FAIL, null);
                    return;
                }
            }
            // This is reached when neither key produced an image; BitmapFactory.decodeFile returns
            // null for a file it cannot decode.
            if (null == image_bitmap) {
                service.sendErrorMessageToClient(incoming_msg.what);
            } else {
                Log.d(TAG, "Read image from Memory. Byte Count :" + image_bitmap.getByteCount());
                // The buffer holds one byte per pixel and is filled with 8-bit grayscale values by
                // toGrayscale. For example, a 300 x 400 bitmap gives a 120000-byte buffer.
                ByteBuffer buffer = ByteBuffer.allocate(image_bitmap.getWidth() * image_bitmap.getHeight());
                Bitmap bm = Utils.toGrayscale(image_bitmap, buffer);
                int quality = -1;
                Quality qualityEngine = UareUGlobal.GetQuality();
                // A null provider from UareUGlobal ends the request with an error reply.
                if (null == qualityEngine) {
                    service.sendErrorMessageToClient(incoming_msg.what);
                } else {
                    try {
                        Log.d(TAG, "Requesting Quality for bitmap W:" + bm.getWidth() + "h:" + bm.getHeight());
                        // The buffer supplies the pixels, while the width and height come from the
                        // bitmap returned by toGrayscale. The 8 is the bit depth of each pixel.
                        quality = qualityEngine.NfiqRaw(buffer.array(), bm.getWidth(), bm.getHeight(), RESOLUTION, 8,
                                Quality.QualityAlgorithm.QUALITY_NFIQ_NIST);
                        Log.d(TAG, "Received NFIQ : " + quality);
                    } catch (UareUException e) {
                        Log.w(TAG, "Failed to convert to FMD w/ fingerprint filepath");
                        e.printStackTrace();
                        service.sendErrorMessageToClient(incoming_msg.what);
                        return;
                    }
                    Log.d(TAG, "getFingerQuality - success");
                    // The reply keeps the request's what code so the client can match it to its
                    // request, and arg1 carries RESULT_OK.
                    Message outgoing_msg = Message.obtain(null, incoming_msg.what, ServiceConstants.RESULT_OK, 0);
                    Bundle outBundle = new Bundle();
                    outBundle.putInt("FINGER_QUALITY", quality);
                    outgoing_msg.setData(outBundle);
                    service.sendMessageToClient(outgoing_msg);
                }
            }
        }
    }

    /**
     * This API will allow for creating a FMD from a compressed WSQ image. Client can use this to
     * upload a WSQ image in bundle as byte[], and this method will get that array
     * and decompress.
     *
     * @param bundle Holds compressed WSQ array.
     */
    private void convertFmd(Bundle bundle) {
        Log.d(TAG, "convertFmd(byte[] wsqArray");
        Fmd fmd = null;
        Compression.RawImage rawImage;
        byte[] wsqArray;
        Fmd.Format fmd_format;
        try {
            Log.d(TAG, "getting WSQ array from bundle");
            // This is reached only from convertFmd(Message), and only after it found a WSQ_ARRAY
            // entry. Every reply here uses the CONVERT_FMD code instead of the request's what
            // code.
            wsqArray = bundle.getByteArray("WSQ_ARRAY");
            Log.d(TAG, "getting fmd format from bundle");
            fmd_format = getFmdFormatFromBundle(bundle);
            Log.d(TAG, "getting compression object");
            Compression compression = UareUGlobal.GetCompression();
            // Start must come before ExpandRaw. The finally block calls Finish even when expansion
            // throws.
            compression.Start();
            Log.d(TAG, "starting compresiion.ExapndRaw");
            try {
                rawImage = compression.ExpandRaw(wsqArray, Compression.CompressionAlgorithm.COMPRESSION_WSQ_NIST);
            } finally {
                compression.Finish();
            }
            Engine engine = UareUGlobal.GetEngine();
            Quality qualityEngine = UareUGlobal.GetQuality();
            if (null == engine || null == qualityEngine) {
                service.sendErrorMessageToClient(ServiceConstants.CONVERT_FMD);
                Log.d(TAG, "algorithm provider was null");
            } else {
                try {
                    Log.d(TAG, "Requesting FMD bitmap W:" + String.valueOf(rawImage.width) + " H:" + String.valueOf(rawImage.height));
                    // The expanded raw pixels, with their own width and height, feed template
                    // creation. Both numeric arguments after RESOLUTION are zero, and the format
                    // comes from FP_FORMAT.
                    fmd = engine.CreateFmd(rawImage.data, rawImage.width, rawImage.height, RESOLUTION, 0, 0, fmd_format);
                    Log.d(TAG, "Received FMD of size: " + fmd.getData().length);
                } catch (UareUException e) {
                    Log.w(TAG, "convertFmd Error- " + e.toString());
                    service.sendErrorMessageToClient(ServiceConstants.CONVERT_FMD);
                    return;
                }
                Log.d(TAG, "convertFmd(wsq) - success");
                Message outgoing_msg = Message.obtain(null, ServiceConstants.CONVERT_FMD, ServiceConstants.RESULT_OK, 0);
                Bundle bundle1 = new Bundle();
                // The template bytes go under FMD_DATA_1, the same key that the bitmap path sends
                // and that compareFmd reads.
                bundle1.putByteArray("FMD_DATA_1", fmd.getData());
                outgoing_msg.setData(bundle1);
                service.sendMessageToClient(outgoing_msg);
            }
        } catch (UareUException e) {
            e.printStackTrace();
            service.sendErrorMessageToClient(ServiceConstants.CONVERT_FMD);
        }
    }

    /**
     * Builds a fingerprint template (FMD) from a request. A Bitmap under FP_BITMAP is used
     * directly. Without one, a WSQ_ARRAY entry hands the whole bundle to the private
     * convertFmd(Bundle); with neither, the client gets an error.
     */
    void convertFmd(Message incoming_msg) {
        Bundle bundle = incoming_msg.getData();
        if (null == bundle) {
            service.sendErrorMessageToClient(incoming_msg.what);
            return;
        } else {
            Bitmap image_bitmap;
            try {
                image_bitmap = bundle.getParcelable("FP_BITMAP");
            } catch (Exception e) {
                service.sendErrorMessageToClient(incoming_msg.what);
                return;
            }
            if (null == image_bitmap) {
                Log.d(TAG, "failed to receive bitmap from the message, trying wsq array");
                try {
                    byte[] wsq_array = bundle.getByteArray("WSQ_ARRAY");
                    // The array is only checked for presence here; convertFmd(Bundle) reads it
                    // again from the bundle.
                    if (null != wsq_array) {
                        convertFmd(bundle);
                        return;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "failed to get WSQ array from bundle ALSO");
                    e.printStackTrace();
                }
                service.sendErrorMessageToClient(incoming_msg.what);
                return;
            } else {
                // A missing or unknown FP_FORMAT value falls back to ANSI_378_2004.
                Fmd.Format fmd_format = getFmdFormatFromBundle(bundle);
                Log.d(TAG, "Read image from Memory. Byte Count :" + image_bitmap.getByteCount());
                ByteBuffer buffer = ByteBuffer.allocate(image_bitmap.getWidth() * image_bitmap.getHeight());
                Bitmap bm = Utils.toGrayscale(image_bitmap, buffer);
                Fmd fmd = null;
                int quality = -1;
                Engine engine = UareUGlobal.GetEngine();
                Quality qualityEngine = UareUGlobal.GetQuality();
                if (null == engine || null == qualityEngine) {
                    service.sendErrorMessageToClient(incoming_msg.what);
                    Log.d(TAG, "algorithm provider was null");
                } else {
                    try {
                        Log.d(TAG, "Requesting FMD bitmap W:" + bm.getWidth() + " H:" + bm.getHeight());
                        // The template and the NFIQ score are both computed from the same
                        // grayscale buffer. An exception from either call aborts the request with
                        // an error reply, and only the template goes into the reply.
                        fmd = engine.CreateFmd(buffer.array(), bm.getWidth(), bm.getHeight(), RESOLUTION, 0, 0, fmd_format);
                        Log.d(TAG, "Received FMD of size: " + fmd.getData().length);
                        quality = qualityEngine.NfiqRaw(buffer.array(), bm.getWidth(), bm.getHeight(), RESOLUTION, 8,
                                Quality.QualityAlgorithm.QUALITY_NFIQ_NIST);
                        Log.d(TAG, "Received NFIQ : " + quality);
                    } catch (UareUException e) {
                        Log.w(TAG, "convertFmd Error- " + e.toString());
                        service.sendErrorMessageToClient(incoming_msg.what);
                        return;
                    }
                    Log.d(TAG, "convertFmd - success");
                    Message outgoing_msg = Message.obtain(null, incoming_msg.what, ServiceConstants.RESULT_OK, 0);
                    Bundle bundle1 = new Bundle();
                    bundle1.putByteArray("FMD_DATA_1", fmd.getData());
                    outgoing_msg.setData(bundle1);
                    service.sendMessageToClient(outgoing_msg);
                }
            }
        }
    }

    /**
     * Compresses the image file named by FP_FILEPATH to WSQ, writes the result to fingerprint.wsq
     * in external storage, and replies with that path under WSQ_FILEPATH.
     */
    void compressImage(Message incoming_msg) {
        Log.d(TAG, "compressImage");
        Bundle bundle = incoming_msg.getData();
        if (null == bundle) {
            service.sendErrorMessageToClient(incoming_msg.what);
        } else {
            Bitmap image_bitmap;
            try {
                String filepath_extracted = bundle.getString("FP_FILEPATH");
                // A null path makes the File constructor throw, and the catch below turns that
                // into a RESULT_FAIL reply under CONVERT_WSQ. A path to a file that does not exist
                // gets the usual error reply instead.
                File file = new File(filepath_extracted);
                if (file.exists() == false) {
                    service.sendErrorMessageToClient(incoming_msg.what);
                    return;
                }
                image_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (Exception e) {
                Log.d(TAG, "failed to read bitmap from the message");
                sendMessageToClient(ServiceConstants.CONVERT_WSQ, ServiceConstants.RESULT_FAIL, null);
                return;
            }
            if (null == image_bitmap) {
                service.sendErrorMessageToClient(incoming_msg.what);
                return;
            } else {
                Log.d(TAG, "Read image from Memory. Byte Count :" + image_bitmap.getByteCount());
                ByteBuffer buffer = ByteBuffer.allocate(image_bitmap.getWidth() * image_bitmap.getHeight());
                // The returned bitmap is not needed here; only the filled buffer and the original
                // bitmap's dimensions go to CompressRaw.
                Utils.toGrayscale(image_bitmap, buffer);
                byte[] wsq_image = null;
                Compression wsq_compression = UareUGlobal.GetCompression();
                try {
                    wsq_compression.Start();
                    // These are the same bitrate settings that compressToWsq uses, so both produce
                    // WSQ with identical parameters.
                    wsq_compression.SetWsqBitrate(90, 0);
                    wsq_image = wsq_compression.CompressRaw(buffer.array(), image_bitmap.getWidth(), image_bitmap.getHeight(), RESOLUTION, 8,
                            Compression.CompressionAlgorithm.COMPRESSION_WSQ_NIST);
                    wsq_compression.Finish();
                    Log.i(TAG, "WSQ success. data length=" + wsq_image.length);
                    // The file name is fixed, so each call overwrites the output of the previous
                    // one.
                    String filepath_wsq = new File(Environment.getExternalStorageDirectory(), FINGERPRINT_FILENAME_BASE + FINGERPRINT_WSQ_FILENAME_SUFFIX).getPath();
                    Utils.writeByteBufferFile(wsq_image, filepath_wsq);
                    Log.d(TAG, "compress fingerprint - success");
                    Message outgoing_msg = Message.obtain(null, incoming_msg.what, ServiceConstants.RESULT_OK, 0);
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("WSQ_FILEPATH", filepath_wsq);
                    outgoing_msg.setData(bundle1);
                    service.sendMessageToClient(outgoing_msg);
                } catch (UareUException e) {
                    Log.w(TAG, "compress image Error- " + e.getMessage());
                    service.sendErrorMessageToClient(incoming_msg.what);
                }
            }
        }

    }

    /**
     * Compares two templates sent as FMD_DATA_1 and FMD_DATA_2, both read in the format named by
     * FP_FORMAT, and replies with the engine's score under FP_SCORE.
     */
    void compareFmd(Message incoming_msg) {
        Bundle bundle = incoming_msg.getData();
        if (null == bundle) {
            service.sendErrorMessageToClient(incoming_msg.what);
        } else {
            Fmd.Format fmd_format = getFmdFormatFromBundle(bundle);
            byte[] fmd_data_1 = bundle.getByteArray("FMD_DATA_1");
            byte[] fmd_data_2 = bundle.getByteArray("FMD_DATA_2");
            // An array that is missing or shorter than 22 bytes is rejected before the importer is
            // called.
            if (null == fmd_data_1 || null == fmd_data_2 || fmd_data_1.length < 22 || fmd_data_2.length < 22) {
                service.sendErrorMessageToClient(incoming_msg.what);
                return;
            } else {
                int score = -1;
                Fmd fmd1 = null;
                Fmd fmd2 = null;
                Importer importer = UareUGlobal.GetImporter();
                try {
                    // The FP_FORMAT value is passed for both format arguments of ImportFmd, so
                    // both templates must arrive in that one format.
                    fmd1 = importer.ImportFmd(fmd_data_1, fmd_format, fmd_format);
                    Log.d(TAG, "Imported FMD-1 successfully");
                    fmd2 = importer.ImportFmd(fmd_data_2, fmd_format, fmd_format);
                } catch (UareUException e) {
                    Log.w(TAG, "compareFmd ImportFmd exception - " + e.getMessage());
                    service.sendErrorMessageToClient(incoming_msg.what);
                    return;
                }
                Engine engine = UareUGlobal.GetEngine();
                if (null != fmd1 && null != fmd2) {
                    try {
                        score = engine.Compare(fmd1, 0, fmd2, 0);
                    } catch (UareUException e) {
                        Log.w(TAG, "compareFmd - engine.Compare exception " + e.getMessage());
                        e.printStackTrace();
                        service.sendErrorMessageToClient(incoming_msg.what);
                        return;
                    }
                } else {
                    service.sendErrorMessageToClient(incoming_msg.what);
                    return;
                }
                // The confidence text from Utils.getMatchConfidance is only logged. The client
                // receives the integer score widened to a float.
                String confidance = Utils.getMatchConfidance(score);
                Log.d(TAG, confidance);
                Message outgoing_msg = Message.obtain(null, incoming_msg.what, ServiceConstants.RESULT_OK, 0);
                Bundle bundle1 = new Bundle();
                bundle1.putFloat("FP_SCORE", score);
                outgoing_msg.setData(bundle1);
                service.sendMessageToClient(outgoing_msg);
            }
        }
    }

    /**
     * Compresses a bitmap to WSQ bytes and returns them to a caller in the package. SDK failures
     * propagate as UareUException instead of producing a client reply.
     */
    byte[] compressToWsq(Bitmap bitmap) throws UareUException {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
        // Fill the raw buffer with the 8-bit grayscale pixels of the bitmap.
        Utils.toGrayscale(bitmap, buffer);
        byte[] wsq_image;
        Compression wsq_compression = UareUGlobal.GetCompression();
        wsq_compression.Start();
        wsq_compression.SetWsqBitrate(90, 0);
        wsq_image = wsq_compression.CompressRaw(buffer.array(), bitmap.getWidth(), bitmap.getHeight(), RESOLUTION, 8, Compression.CompressionAlgorithm.COMPRESSION_WSQ_NIST);
        wsq_compression.Finish();
        return wsq_image;
    }

    /**
     * This API will allow for decompressing a compressed WSQ back to original, client can pick this as
     * <strong>byte[]</strong> via bundle.
     *
     * @param incomingMessage holds compressed WSQ array.
     */
    void decompressWsq(Message incomingMessage) {
        Log.d(TAG, "decompressWsq(Message incomingMessage)");
        Bundle bundle = incomingMessage.getData();
        if (null == bundle) {
            service.sendErrorMessageToClient(incomingMessage.what);
        } else {
            byte[] originalData;
            // The WSQ input is read from the file named by WSQ_FILEPATH. If that file does not
            // exist, decompressWsq(String) returns null and the length check then throws; the
            // catch below turns this into an error reply.
            String filepathWsq = bundle.getString("WSQ_FILEPATH");
            try {
                originalData = decompressWsq(filepathWsq);
                Message outgoingMessage = Message.obtain(null, incomingMessage.what, ServiceConstants.RESULT_OK, 0);
                Bundle bundle1 = new Bundle();
                // Raw data above 800000 bytes is refused. From 550001 to 800000 bytes it goes out
                // in two messages tagged by FP_HINT; smaller data goes in a single message tagged
                // WSQ_ARRAY.
                if (originalData.length > 800000) {
                    Log.d(TAG, "originalData length is " + originalData.length + ". It is larger than 800000.");
                    service.sendErrorMessageToClient(incomingMessage.what);
                } else if (originalData.length > 550000) {
                    Log.d(TAG, "originalData length is " + originalData.length + ". Split it into two parts.");
                    // The first half takes length/2 bytes and the second takes the rest, so an odd
                    // length such as 600001 splits into 300000 and 300001 bytes. The client must
                    // join the WSQ_ARRAY_1 and WSQ_ARRAY_2 parts in that order.
                    bundle1.putByteArray("FP_ARRAY", Arrays.copyOfRange(originalData, 0, originalData.length / 2));
                    bundle1.putString("FP_HINT", "WSQ_ARRAY_1");
                    outgoingMessage.setData(bundle1);
                    service.sendMessageToClient(outgoingMessage);
                    // A new Message is obtained for the second part instead of reusing the one
                    // already handed to the service.
                    outgoingMessage = Message.obtain(null, incomingMessage.what, ServiceConstants.RESULT_OK, 0);
                    Bundle bundle2 = new Bundle();
                    bundle2.putByteArray("FP_ARRAY", Arrays.copyOfRange(originalData, originalData.length / 2, originalData.length));
                    bundle2.putString("FP_HINT", "WSQ_ARRAY_2");
                    outgoingMessage.setData(bundle2);
                    service.sendMessageToClient(outgoingMessage);
                } else {
                    Log.d(TAG, "originalData length is " + originalData.length + ".");
                    bundle1.putByteArray("FP_ARRAY", originalData);
                    bundle1.putString("FP_HINT", "WSQ_ARRAY");
                    outgoingMessage.setData(bundle1);
                    service.sendMessageToClient(outgoingMessage);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to DECOMPRESS wsq: " + e.getMessage());
                service.sendErrorMessageToClient(incomingMessage.what);
            }
        }
    }

    /**
     * Reads the whole WSQ file into memory and expands it. It returns null when the file does not
     * exist, and the caller has to handle that case.
     */
    byte[] decompressWsq(String filepathWsq) throws Exception {
        File file = new File(filepathWsq);
        byte[] originalData = null;
        if (file.exists()) {
            // The array is sized from the file length cast to int, and a single read call fills
            // it.
            byte[] wsqArray = new byte[(int) file.length()];
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            bufferedInputStream.read(wsqArray, 0, wsqArray.length);
            bufferedInputStream.close();
            originalData = decompressWsq(wsqArray);
        }
        return originalData;
    }

    /**
     * This method will handle decompress of a WSQ image array (<u>byte[]</u>) into an original RAW Image array.
     *
     * @param wsqArray holds compressed <u>byte[]</u> which is to be decompressed to Original RAW image array.
     * @return Returns <u>byte[]</u> array of original RAW image.
     */
    byte[] decompressWsq(byte[] wsqArray) throws Exception {
        Compression.RawImage rawImage;
        Compression compression = UareUGlobal.GetCompression();
        // Start and Finish bracket ExpandRaw as in convertFmd(Bundle), with Finish in a finally
        // block.
        compression.Start();
        Log.d(TAG, "starting compresiion.ExapndRaw");
        try {
            rawImage = compression.ExpandRaw(wsqArray, Compression.CompressionAlgorithm.COMPRESSION_WSQ_NIST);
        } finally {
            compression.Finish();
        }
        // Only the pixel bytes are returned. The width and height in rawImage are dropped, so
        // callers receive raw data without its dimensions.
        return rawImage.data;
    }

    /**
     * Maps the FP_FORMAT string to an Fmd.Format. Only the exact string ISO_19794_2_2005 selects
     * the ISO format; a missing, unknown or ANSI_378_2004 value yields ANSI_378_2004.
     */
    private Fmd.Format getFmdFormatFromBundle(Bundle bundle) {
        String fmdFormat = bundle.getString("FP_FORMAT");
        Fmd.Format fmd_format = Fmd.Format.ANSI_378_2004;
        if ("ANSI_378_2004".equals(fmdFormat)) {
            fmd_format = Fmd.Format.ANSI_378_2004;
        } else if ("ISO_19794_2_2005".equals(fmdFormat)) {
            fmd_format = Fmd.Format.ISO_19794_2_2005;
        }
        return fmd_format;
    }

    /**
     * Sends a bare result reply for the given command. The path is added under FP_FILEPATH only
     * when it is non-null; every call in this class passes null, so these replies carry an empty
     * Bundle.
     */
    private void sendMessageToClient(int command, int result, String filepath) {
        Message msg = Message.obtain(null, command, result, 0);
        Bundle bundle = new Bundle();
        if (filepath != null) {
            bundle.putString("FP_FILEPATH", filepath);
        }
        msg.setData(bundle);
        service.sendMessageToClient(msg);
    }
}
