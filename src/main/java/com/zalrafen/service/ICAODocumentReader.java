package com.zalrafen.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

public class ICAODocumentReader implements CredenceService.ServiceController {

	private static final String TAG = "ICAODocumentReader";
	CredenceService service;
	CredenceService.CardController cardController;

	public ICAODocumentReader(CredenceService service, CredenceService.CardController cardController) {
		this.service = service;
		this.cardController = cardController;
	}

	@Override
	public void open() {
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
		return false;
	}

	public void close() {


	}

	public void readDocument(Message incoming_msg) {

		incoming_msg.getData();
		boolean sendFailure = true;

		if (sendFailure) {
			sendMessageToClient(2, "Invalid Data");
		}
	}


	/**
	 * Sends a status, hint and parcelable data back to client.
	 *
	 * @param message_type A status number.
	 * @param message      Hint string being sent to the client.
	 * @param data         Parcelable instance being sent back.
	 */
	private void sendMessageToClient(int message_type, String message, Parcelable data) {

		Message msg = Message.obtain(null, 39, message_type, 0);

		// Double save message_type. Client can choose where to read it
		msg.arg1 = message_type;

		Bundle bundle = new Bundle();
		if (message != null) {
			bundle.putString("ICAO_STATUS_STRING", message);
		}
		if (data != null) {
			bundle.setClassLoader(service.getClassLoader());
			bundle.putString("DATA_TYPE", data.getClass().getSimpleName());
			bundle.putParcelable("ICAO_DATA", data);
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

		Message msg = Message.obtain(null, 39, message_type, 0);
		// Double save message_type. Client can choose where to read it
		msg.arg1 = message_type;
		Bundle bundle = new Bundle();
		if (message != null) {
			bundle.putString("ICAO_STATUS_STRING", message);
		}
		if (data != null) {
			bundle.putString("DATA_TYPE", data.getClass().getSimpleName());
			bundle.putString("ICAO_DATA", data);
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
		sendMessageToClient(message_type, message, (String) null);
	}
}
