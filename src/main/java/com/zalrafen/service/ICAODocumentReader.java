package com.zalrafen.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.zalrafen.icao.CredenceCardTerminal;
import com.zalrafen.sdk.DocumentData;
import com.zalrafen.sdk.MRZData;
import com.zalrafen.sdk.PersonalData;
import com.zalrimex.ServiceConstants;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.TerminalCardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.AbstractImageInfo;
import org.jmrtd.lds.ImageInfo;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jj2000.JJ2000Frontend;

/**
 * Reads an e-passport's chip (ICAO 9303) through the card reader beneath it: JMRTD's
 * PassportService over scuba's TerminalCardService over CredenceCardTerminal.
 */
public class ICAODocumentReader implements CredenceService.ServiceController {

	private static final String TAG = "ICAODocumentReader";
	CredenceService service;
	CredenceService.CardController cardController;

	public ICAODocumentReader(CredenceService service, CredenceService.CardController cardController) {
		this.service = service;
		this.cardController = cardController;
	}

	/**
	 * Powers the card reader, then opens it, as CARD_OPEN_COMMAND does: (24,1) or (24,2).
	 */
	@Override
	public void open() {
		Log.d(TAG, "open");
		// cardController.open runs only once the card reader has power.
		service.powerThen(PowerController.PowerMode.CARD_READER, ServiceConstants.ICAO_READER_OPEN, cardController::open);
	}

	@Override
	public void onBind() {

	}

	@Override
	public void onUnbind() {
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onCancel() {
	}

	/**
	 * Does nothing. The reader is closed only through close().
	 */
	@Override
	public void close(boolean forceSendCloseMessage, int reason) {
	}

	@Override
	public boolean isOpening() {
		return false;
	}

	@Override
	public void startApiTimeout() {

	}

	@Override
	public void stopApiTimeout() {

	}

	@Override
	public boolean isPeripheralAvailable() {
		// Always false, and isOpening is always false too, so callers never wait on this
		// controller.
		return false;
	}

	/**
	 * Closes the card reader and powers it off, as CARD_CLOSE_COMMAND does: (27,1,reason).
	 */
	public void close() {
		Log.d(TAG, "close");
		service.powerOff(PowerController.PowerMode.CARD_READER, ServiceConstants.ICAO_READER_CLOSE);
	}

	/**
	 * Reads the document whose DOCUMENT_NUMBER, DATE_OF_BIRTH and EXPIRATION (yyMMdd) the request
	 * holds, on a worker thread: BAC, then EF.COM and each of DG1, DG2, DG7, DG11 and DG12 that it
	 * lists, each sent as it is read; then (39,1), or (39,2) with the reason.
	 */
	public void readDocument(Message incoming_msg) {
		Bundle data = incoming_msg.getData();
		final String number = data.getString(ServiceConstants.DOCUMENT_NUMBER);
		final String birth = data.getString(ServiceConstants.DATE_OF_BIRTH);
		final String expiry = data.getString(ServiceConstants.EXPIRATION);
		// A missing date reads as "null" here and fails the match.
		if (number == null || !(birth + expiry).matches("\\d{12}")) {
			sendMessageToClient(ServiceConstants.RESULT_FAIL, "Invalid Data");
			return;
		}
		// BAC and file reads block on card I/O, so they run off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				read(number, birth, expiry);
			}
		}, "IcaoRead").start();
	}

	private void read(String number, String birth, String expiry) {
		PassportService passport = null;
		try {
			passport = new PassportService(new TerminalCardService(new CredenceCardTerminal(cardController)),
					PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, true);
			passport.open();
			// Selects the applet as for a session without PACE, since BAC follows.
			passport.sendSelectApplet(false);
			// BAC must come before any file is read. A wrong key ends in the catch with
			// RESULT_FAIL.
			passport.doBAC(new BACKey(number, birth, expiry));
			sendMessageToClient(ServiceConstants.RESULT_INTERMEDIATE_BAC_DONE, "BAC done");
			// Only the groups EF.COM lists are read, in its order. Each is sent as it is read, so
			// the client may hold partial data when a later read ends the run with RESULT_FAIL
			// instead of RESULT_OK.
			for (int tag : new COMFile(file(passport, PassportService.EF_COM)).getTagList()) {
				switch (tag) {
					case LDSFile.EF_DG1_TAG:
						MRZInfo mrz = new DG1File(file(passport, PassportService.EF_DG1)).getMRZInfo();
						sendMessageToClient(ServiceConstants.RESULT_INTERMEDIATE_DGI_1, "DG1", new MRZData(mrz.getDocumentCode(),
								String.valueOf(mrz.getDocumentType()), mrz.getIssuingState(), mrz.getDocumentNumber(),
								mrz.getDateOfBirth(), mrz.getGender() == Gender.FEMALE,
								mrz.getDateOfExpiry(), mrz.getNationality(), mrz.getPrimaryIdentifier(),
								mrz.getSecondaryIdentifierComponents()));
						break;
					case LDSFile.EF_DG2_TAG:
						DG2File dg2 = new DG2File(file(passport, PassportService.EF_DG2));
						sendMessageToClient(ServiceConstants.RESULT_INTERMEDIATE_DGI_2, "DG2",
								bitmap(dg2.getFaceInfos().get(0).getFaceImageInfos().get(0)));
						break;
					case LDSFile.EF_DG7_TAG:
						sendMessageToClient(ServiceConstants.RESULT_INTERMEDIATE_DGI_7, "DG7",
								bitmap(new DG7File(file(passport, PassportService.EF_DG7)).getImages().get(0)));
						break;
					case LDSFile.EF_DG11_TAG:
						DG11File dg11 = new DG11File(file(passport, PassportService.EF_DG11));
						sendMessageToClient(ServiceConstants.RESULT_INTERMEDIATE_DGI_11, "DG11", new PersonalData(
								dg11.getNameOfHolder(), array(dg11.getOtherNames()), dg11.getPersonalNumber(),
								dg11.getFullDateOfBirth(), join(dg11.getPlaceOfBirth()), join(dg11.getPermanentAddress()),
								dg11.getTelephone(), dg11.getProfession(), dg11.getTitle(), dg11.getPersonalSummary(),
								dg11.getProofOfCitizenship(), join(dg11.getOtherValidTDNumbers()),
								dg11.getCustodyInformation()));
						break;
					case LDSFile.EF_DG12_TAG:
						DG12File dg12 = new DG12File(file(passport, PassportService.EF_DG12));
						sendMessageToClient(ServiceConstants.RESULT_INTERMEDIATE_DGI_12, "DG12", new DocumentData(
								dg12.getIssuingAuthority(), dg12.getDateOfIssue(), array(dg12.getNamesOfOtherPersons()),
								dg12.getEndorsementsAndObservations(), dg12.getTaxOrExitRequirements(),
								dg12.getDateAndTimeOfPersonalization(), dg12.getPersonalizationSystemSerialNumber()));
						break;
					default:
						// DG3 needs EAC terminal keys that the app does not hold.
						break;
				}
			}
			sendMessageToClient(ServiceConstants.RESULT_OK, "Document read");
		} catch (Throwable t) {
			Log.e(TAG, "read - " + t, t);
			sendMessageToClient(ServiceConstants.RESULT_FAIL, t.getCause() == null ? t.getMessage() : t.getMessage() + ": " + t.getCause().getMessage());
		} finally {
			// The service is closed on success and on failure.
			if (passport != null) {
				passport.close();
			}
		}
	}

	private static InputStream file(PassportService passport, short fid) throws Exception {
		return passport.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE);
	}

	/**
	 * The image as a Bitmap: JPEG 2000 through JJ2000, anything else through BitmapFactory.
	 */
	private static Bitmap bitmap(AbstractImageInfo image) throws IOException {
		byte[] bytes = new byte[image.getImageLength()];
		// readFully throws if the stream holds fewer than getImageLength bytes.
		new DataInputStream(image.getImageInputStream()).readFully(bytes);
		if (ImageInfo.JPEG2000_MIME_TYPE.equals(image.getMimeType())) {
			return JJ2000Frontend.decode(bytes);
		}
		// BitmapFactory returns null for bytes it cannot decode. The message then carries no
		// ICAO_DATA.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static String[] array(List<String> list) {
		return list == null ? null : list.toArray(new String[0]);
	}

	private static String join(List<String> list) {
		// ["A", "B"] becomes "A<B".
		return list == null ? null : String.join("<", list);
	}


	/**
	 * Sends a status, hint and parcelable data back to client.
	 *
	 * @param message_type A status number.
	 * @param message      Hint string being sent to the client.
	 * @param data         Parcelable instance being sent back.
	 */
	private void sendMessageToClient(int message_type, String message, Parcelable data) {

		Message msg = Message.obtain(null, ServiceConstants.ICAO_READER_READ, message_type, 0);

		// Double save message_type. Client can choose where to read it
		msg.arg1 = message_type;

		Bundle bundle = new Bundle();
		if (message != null) {
			bundle.putString(ServiceConstants.ICAO_STATUS_STRING, message);
		}
		if (data != null) {
			bundle.setClassLoader(service.getClassLoader());
			// The simple class name, e.g. "MRZData" or "Bitmap", tells the client which object
			// ICAO_DATA holds.
			bundle.putString(ServiceConstants.DATA_TYPE, data.getClass().getSimpleName());
			bundle.putParcelable(ServiceConstants.ICAO_DATA, data);
		}
		msg.setData(bundle);

		service.sendMessageToClient(msg);
	}

	/**
	 * Sends a status, hint and string data back to the client.
	 *
	 * @param message_type A status number.
	 * @param message      Hint string being sent to the client.
	 * @param data         String data being sent back.
	 */
	private void sendMessageToClient(int message_type, String message, String data) {

		Message msg = Message.obtain(null, ServiceConstants.ICAO_READER_READ, message_type, 0);
		// Double save message_type. Client can choose where to read it
		msg.arg1 = message_type;
		Bundle bundle = new Bundle();
		if (message != null) {
			bundle.putString(ServiceConstants.ICAO_STATUS_STRING, message);
		}
		if (data != null) {
			bundle.putString(ServiceConstants.DATA_TYPE, data.getClass().getSimpleName());
			bundle.putString(ServiceConstants.ICAO_DATA, data);
		}
		msg.setData(bundle);
		service.sendMessageToClient(msg);
	}

	/**
	 * Sends a message string back to the client.
	 *
	 * @param message_type A status number.
	 * @param message      String being sent to the client.
	 */
	private void sendMessageToClient(int message_type, String message) {
		Log.d(TAG, "sendMessageToClient:" + message);
		// The cast selects the String overload, so only the status string is sent.
		sendMessageToClient(message_type, message, (String) null);
	}
}
