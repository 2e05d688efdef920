package com.misatix.android.billionairapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.SodiumAndroid;
import com.misatix.android.billionairapp.job.TransferJob;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

public class ChatViewActivity extends AppCompatActivity {

	private String mChatWith;
	private String mComment;
	ICalendarEvent mEvent;
	boolean buttonHandlingRunning = false;

	private Uri mOpenUri = null;
	long mNoteIdToUpdate = 0L;

	public void onAttend(View view) {

		ListView av = getListView();
		int pos;
		pos = av.getPositionForView((View)view.getParent().getParent().getParent().getParent().getParent());
		DataAdapter.BotherMeNoteInfo bn = (DataAdapter.BotherMeNoteInfo)av.getItemAtPosition(pos);

		if (bn.hasEvent()) {
			ICalendarEvent e = ICalendarEvent.initFromText(bn.getText());
			e.setMyAttendStatus("ACCEPTED", bn.getId());

			// calendar access needs runtime permissions
			if (Build.VERSION.SDK_INT >= 23) {

				if (ChatViewActivity.this.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || ChatViewActivity.this.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
					// remember the event until the permission result arrives
					mEvent = e;
					// Request permission
					ChatViewActivity.this.requestPermissions(new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 91246240);
				}
				else {
					CalendarEventActivity.createCalendarEvent(e, 0);
					fillData(false);
				}
			}
			else {
				CalendarEventActivity.createCalendarEvent(e, 0);
				fillData(false);
			}
		}
		else if (bn.isFileOffer()) {

			if (buttonHandlingRunning) {
				return;
			}

			// needs a wallet
			if (App.wallet.pubKey == null) {

				App.wallet.ensureRegisteredWallet(false);
				return;
			}

			int typeOfPayed;
			long paymentamount = 0;

			int pos2 = bn.getText().indexOf(";pom=");
			if (pos2 >= 0) {
				int pos3 = pos2 + 5;
				pos3 = bn.getText().indexOf(';', pos3);
				paymentamount = Long.parseLong(bn.getText().substring(pos2 + 5, pos3));
			}

			int pos4 = bn.getText().indexOf(";cdo=");
			if (pos4 >= 0) {
				int pos5 = pos4 + 5;
				pos5 = bn.getText().indexOf(';', pos5);
				paymentamount = (long)((Long.parseLong(bn.getText().substring(pos4 + 5, pos5))) * 10000000000.0 / App.btcRate);
			}

			if (paymentamount > App.wallet.getTotal()) {

				Toast.makeText(this, getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
				return;
			}

			if (App.wallet.pending_type > 0) {
				Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
				return;
			}

			// payments are not supported for this chat
			if (bn.getMsgGroup().length() > 32 || bn.getMsgGroup().equals(App.XMPPGlobals.getMyXmppUserid())) {
				Toast.makeText(this, R.string.noPaymentSupport, Toast.LENGTH_SHORT).show();
				return;
			}

			buttonHandlingRunning = true; // prevent double executing

			int pos6 = bn.getText().indexOf("typ=");
			if (pos6 >= 0) {
				int pos7 = pos6 + 4;
				pos7 = bn.getText().indexOf(';', pos7);
				typeOfPayed = Integer.parseInt(bn.getText().substring(pos6 + 4, pos7));
			}
			else {
				typeOfPayed = 0;
			}

			if (typeOfPayed == 0) {

				XMPPTransfer xmpptransfer = new XMPPTransfer(true);
				xmpptransfer.SendAdminXMPPMsg(bn.getMsgSenderJid(), "offer accepted", bn.getIdent(), false);

				if (bn.getText().indexOf(";b=1") > 0) {

					DataAdapter myDataAdapter = new DataAdapter();
					myDataAdapter.open(false);

					long accDateNum = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
					bn.setText(bn.getText().replace(";b=1", String.format(";acc=%d", accDateNum)));

					myDataAdapter.updateBotherMeNote(bn);
					myDataAdapter.close();

					App.updateCurrentActivity();
				}

				buttonHandlingRunning = false;
				return;
			}

			if (App.wallet.pending_type > 0) {
				Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
				buttonHandlingRunning = false;
				return;
			}

			int dpos = bn.getText().indexOf(";d=");
			String description = bn.getText().substring(dpos + 3);

			SodiumAndroid mSodium = new SodiumAndroid();
			byte wallet[] = new byte[32 * 2 + 1];
			mSodium.sodium_bin2hex(wallet, wallet.length, App.wallet.pubKey, 32);
			String scriptname = "https://payments.example/coinage/pay.php?wallet=" + new String(wallet, 0, 64);

			// network access runs in a background thread
			final int p = typeOfPayed;
			final long pa = paymentamount;
			final DataAdapter.BotherMeNoteInfo bmni = bn;
			final ChatViewActivity that = this;
			new Thread(new Runnable() {

				public void run() {

					boolean fail = true;
					ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
					bb.order(ByteOrder.BIG_ENDIAN);
					bb.putLong(pa);

					byte ppwc4c[] = App.wallet.dataPlusWallet4Coinage(bb.array());

					try {
						URL url = new URL(scriptname);
						HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
						conn.setAllowUserInteraction(false);
						conn.setInstanceFollowRedirects(true);

						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						conn.setRequestMethod("POST");

						OutputStream out = new BufferedOutputStream(conn.getOutputStream());

						out.write(ppwc4c);
						out.flush();
						out.close();

						// Make the request and wait for the receipt
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

							InputStream in = new BufferedInputStream(conn.getInputStream());
							int contentLength = conn.getContentLength();

							byte resultbuffer[] = new byte[contentLength];

							// read all bytes
							int read = 0;
							while (read < contentLength) {

								int tryRead = in.read(resultbuffer, read, contentLength - read);
								if (tryRead < 0) {
									break;
								}
								read += tryRead;
							}

							in.close();

							// split data: 24 bytes nonce, then the box with a 16 byte mac
							if (contentLength > 40) {

								byte noncexmac[] = Arrays.copyOf(resultbuffer, 24);
								byte transferpacket[] = Arrays.copyOfRange(resultbuffer, 24, contentLength);
								byte decryptedinfo[] = new byte[transferpacket.length - 16];
								if (mSodium.crypto_box_open_easy(decryptedinfo, transferpacket, transferpacket.length, noncexmac, App.coinagePubkey, App.wallet.privKey) == 0) {

									// now we have verified that the server is available and is sending valid data
									byte tag[] = Arrays.copyOfRange(decryptedinfo, 0, 16);
									byte value[] = Arrays.copyOfRange(decryptedinfo, 16, 16 + Wallet.COINSIZE);

									long time1970 = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;


									ArrayList<byte[]> apapc4cl = new ArrayList<>();

									for (int launcher = 0; launcher < ((decryptedinfo.length - 16) - Wallet.COINSIZE) / Wallet.COINSIZE; launcher++) {

										apapc4cl.add(Arrays.copyOfRange(decryptedinfo, (launcher + 1) * Wallet.COINSIZE + 16, (launcher + 2) * Wallet.COINSIZE + 16));
									}

									// note expires in 7 days
									Calendar cal = Calendar.getInstance();
									cal.roll(Calendar.DAY_OF_YEAR, 7);

									long timeStamp = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;
									long expireDate = cal.getTimeInMillis() + App.mDiffNosServerTimeVsLocalTime * 1000;

									DataAdapter myDataAdapter = new DataAdapter();

									DataAdapter.BotherMeNoteInfo bernt = new DataAdapter.BotherMeNoteInfo(65536, timeStamp, expireDate, -1);
									bernt.setText(Base64.encodeToString(Arrays.copyOf(decryptedinfo, Wallet.COINSIZE + 16), Base64.NO_WRAP).trim() + ";b=1;d=" + description);
									bernt.setMsgTo(mChatWith);
									bernt.setMsgGroup(mChatWith);
									bernt.setBugMeMode(2);
									bernt.setSelfieCheck(false);

									bernt.setSendState(4);

									myDataAdapter.open(false);
									myDataAdapter.createBotherMeNote(bernt);
									myDataAdapter.close();

									App.updateCurrentActivity();

									if (App.wallet.transactionStarted(2, tag, null, apapc4cl, null, null, bernt, description)) {

										if (bmni.getText().indexOf(";b=1") > 0) {

											DataAdapter myDataAdapter2 = new DataAdapter();
											myDataAdapter2.open(false);

											bmni.setText(bmni.getText().replace(";b=1", String.format(";acc=%d", time1970)));
											myDataAdapter2.updateBotherMeNote(bmni);
											myDataAdapter2.close();
											App.updateCurrentActivity();
										}

										XMPPTransfer xmpptransfer = new XMPPTransfer(true);
										xmpptransfer.SendGroupNote(bernt, mChatWith, null);

										if (p == 1) {

											that.runOnUiThread(new Runnable() {

												@Override
												public void run() {

													Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(description));
													i.addCategory(Intent.CATEGORY_BROWSABLE);
													i.setComponent(null);
													i.setSelector(null);
													i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

													startActivity(i);
												}
											});
										}

										buttonHandlingRunning = false;
										App.wallet.tryFinishingTransaction();
										fail = false;
									}
									else {
										// transaction could not be started
										myDataAdapter.deleteBotherMeNote(bernt.getId());
									}
								}
							}
						}
					}
					catch (Exception e) {
					}

					if (fail) {
						that.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChatViewActivity.this, getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
							}
						});
						buttonHandlingRunning = false;
					}
				}
			}).start();
			// end thread
		}
		else if (bn.isFileOrder()) {

			int npos = bn.getText().indexOf(";");
			if (npos >= 0) {

				String ident = bn.getText().substring(0, npos);
				String from = bn.getText().substring(npos + 1);

				npos = from.indexOf(";");
				if (npos >= 0) {
					from = from.substring(0, npos);
				}

				// get all files from bn offer note
				DataAdapter myDataAdapter = new DataAdapter();
				myDataAdapter.open(true); // readOnly
				DataAdapter.BotherMeNoteInfo bn2 = myDataAdapter.fetchBotherMeNote("ident = '" + ident.replace("'", "''") + "'");
				myDataAdapter.close();

				String filesToUpload = null;
				int fpos = bn2.getText().indexOf(";f=");
				if (fpos >= 0) {
					filesToUpload = bn2.getText().substring(fpos + 3);
				}

				// mark message as read
				if (bn.getText().indexOf(";b=1") > 0) {
					bn.setText(bn.getText().replace(";b=1", ""));

					myDataAdapter.open(false);
					myDataAdapter.updateBotherMeNote(bn);
					myDataAdapter.close();

					App.updateCurrentActivity();
				}

				if (from.startsWith("accepted")) {

					if (filesToUpload != null) {
						if (from.equals("accepted,finished")) {
							ToastActivity.ShowToast(App.getContext().getString(R.string.filetransferFinished), Toast.LENGTH_SHORT, null);
						}
						else {

							if (App.mRunningTransfers > 0) {

								// another transfer is running
								ToastActivity.ShowToast(App.getContext().getString(R.string.filetransfer_running), Toast.LENGTH_SHORT, null);
							}
							else {

								boolean autoUpload = false;
								if (bn2.getText().indexOf(";al=1") >= 0) {

									autoUpload = true;
								}

								TransferJob tj = new TransferJob();

								tj.mID = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime;
								tj.mTransferType = TransferJob.UPLOAD;

								tj.mSelectedProfile = -1;

								// get files to upload
								tj.mUrisToUpload = new ArrayList<>();

								String[] uris = filesToUpload.split(";");
								for (String uriStr : uris) {

									File file = new File(uriStr);
									if (file.isDirectory()) {

										FileTransferActivity.addFilesFromDir(Uri.fromFile(file).getLastPathSegment(), tj, file);
									}
									else {

										Uri u = Uri.fromFile(file);

										tj.mUrisToUpload.add(u);

										long actfilesize = file.length();
										if (actfilesize > 0) {

											if (tj.mSizesToUpload.length() > 0) {

												tj.mSizesToUpload += ";";
											}

											tj.mSizesToUpload += actfilesize;
											tj.mAllSizesToUpload += actfilesize;
										}

										if (tj.mNamesToUpload.length() > 0) {

											tj.mNamesToUpload += ";";
										}

										tj.mNamesToUpload += u.getLastPathSegment();
									}
								}

								// calc file name or nFiles
								String displayFile;
								String[] filelist = filesToUpload.split(";");
								if (filelist.length > 1) {

									String count = String.format("%d", filelist.length);
									displayFile = getString(R.string.nFiles).replace("%COUNT%", count);
								}
								else {

									displayFile = filelist[0].substring(filelist[0].lastIndexOf('/') + 1);
								}

								// add file size to comment
								int p = bn2.getText().indexOf(";s=");
								if (p >= 0) {
									int p2 = bn2.getText().indexOf(';', p + 3);
									displayFile += " (" + ToastActivity.humanReadableByteCount(Long.parseLong(bn2.getText().substring(p + 3, p2))) + ')';
								}

								tj.mReceiverId = bn2.getMsgGroup();
								tj.mReceiverName = "";
								tj.mComment = displayFile;
								tj.mRequestSelfie = false;
								tj.mUseMessenger = true;
								tj.mOpenUri = Uri.parse("");
								tj.mDownloadIdHash = bn2.getIdent();
								// fileorder message needs an update after fileorder procedure
								tj.mNoteIdToUpdate = bn.getId();
								tj.mIsOmegaFiletransfer = true;
								tj.mAutoLoad = autoUpload;

								new FileTransfer(0).StartFiletransferUpload(tj);
							}
						}
					}
				}
			}
		}
		else if (bn.isPayment()) {

			boolean revokable = false;
			if (bn.getReceiveTime() > 0 && bn.getSendState() != 4) {

				if (bn.getSendState() != 1 && bn.getSendState() != 2 && bn.getSendState() != 3) {

					revokable = true;
				}
			}

			// received payments open the wallet, otherwise the payment is revoked
			if (revokable) {

				Intent wa = new Intent(this, OmegaActivity.class);
				startActivity(wa);
			}
			else {

				final DataAdapter.BotherMeNoteInfo bnf = bn;
				new Thread(new Runnable() {

					public void run() {

						int pos = bnf.getText().indexOf("=;");
						byte[] cmdbuf = Arrays.copyOf(Base64.decode(bnf.getText().substring(0, pos + 1), Base64.DEFAULT), 16);

						// this revokes the coin next after the last known
						byte cmdbuf2[] = App.wallet.dataPlusNextWallet4Coinage(cmdbuf);

						SodiumAndroid mSodium = new SodiumAndroid();

						byte wallet[] = new byte[32 * 2 + 1];
						mSodium.sodium_bin2hex(wallet, wallet.length, App.wallet.pubKey, 32);

						try {

							URL url = new URL("https://payments.example/coinage/transrevok.php?wallet=" + new String(wallet, 0, 64));
							HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
							conn.setAllowUserInteraction(false);
							conn.setInstanceFollowRedirects(true);
							conn.setDoInput(true);
							conn.setDoOutput(true);
							conn.setUseCaches(false);
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Connection", "Keep-Alive");
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

							OutputStream out = new BufferedOutputStream(conn.getOutputStream());
							out.write(cmdbuf2);
							out.flush();
							out.close();

							if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

								InputStream in = new BufferedInputStream(conn.getInputStream());
								int contentLength = conn.getContentLength();

								byte resultbuffer[] = new byte[contentLength];

								// read all bytes
								int read = 0;
								while (read < contentLength) {

									int tryRead = in.read(resultbuffer, read, contentLength - read);
									if (tryRead < 0) {
										break;
									}
									read += tryRead;
								}

								in.close();

								// split data: 24 bytes nonce, then the box with a 16 byte mac
								if (contentLength > 40) {

									byte noncexmac[] = Arrays.copyOf(resultbuffer, 24);
									byte transferpacket[] = Arrays.copyOfRange(resultbuffer, 24, contentLength);
									byte decryptedinfo[] = new byte[transferpacket.length - 16];
									if (mSodium.crypto_box_open_easy(decryptedinfo, transferpacket, transferpacket.length, noncexmac, App.coinagePubkey, App.wallet.privKey) == 0) {

										ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
										bb.order(ByteOrder.BIG_ENDIAN);
										bb.put(decryptedinfo, 0, Long.BYTES);
										bb.rewind();
										long revokeId = bb.getLong();

										if (decryptedinfo[Long.BYTES] == 1) {

											App.wallet.cancelNextCoins(revokeId);
											App.wallet.pending_type = 0;
											App.wallet.savePending();

											bn.setText(bn.getText().replace(";b=1", "") + "[canceled]");

											DataAdapter da = new DataAdapter();
											da.open(false);
											da.updateBotherMeNote(bn);
											da.close();

											runOnUiThread(new Runnable() {

												@Override
												public void run() {

													Toast.makeText(ChatViewActivity.this, getResources().getString(R.string.transactionRevoked), Toast.LENGTH_SHORT).show();

													App.updateCurrentActivity();
												}
											});
										}
									}
								}
							}
						}
						catch (Exception b) {
						}
					}


				}).start();
			}
		}
	}

}
