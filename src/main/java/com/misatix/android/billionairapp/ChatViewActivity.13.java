package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class ChatViewActivity extends AppCompatActivity {

    private boolean isUsingSecureFlag;
    private String mChatWith;

    class ChatAdapter extends ArrayAdapter<DataAdapter.BotherMeNoteInfo> {

        @SuppressLint({"NewApi", "RtlHardcoded"})
        private void bindView(final int pos, final View view ) {
            DataAdapter.BotherMeNoteInfo note = getItem(pos);
            if (note != null) {
                final DataAdapter dataAdapter = new DataAdapter();
                final boolean isIncoming = note.getReceiveTime() > 0 && note.getSendState() != 4 && note.getSendState() != 1 && note.getSendState() != 2 && note.getSendState() != 3;

                LinearLayout bubble = (LinearLayout) view.findViewById(R.id.bubble);
                if (bubble != null) {
                    bubble.setBackgroundResource(isIncoming ? R.drawable.speech_bubble_im_l : R.drawable.speech_bubble_im_r);
                    ((LinearLayout) bubble.getParent()).setGravity(isIncoming ? Gravity.LEFT : Gravity.RIGHT);
                }

                TextView sendState = (TextView) view.findViewById(R.id.sendState);
                int id = note.getSendState();
                int[] res = new int[]{0, R.drawable.msg_sent, R.drawable.msg_received, R.drawable.msg_seen, R.drawable.msg_attemptsend, R.drawable.msg_notsent, R.drawable.eye_closed, R.drawable.msg_delaysend};
                sendState.setCompoundDrawablesWithIntrinsicBounds(res[id], 0, 0, 0);

                LinearLayout nodge = (LinearLayout) view.findViewById(R.id.nodge);
                nodge.setBackgroundResource( isIncoming ? R.drawable.speech_nodge_l : R.drawable.speech_nodge_r );

                RelativeLayout backgr = (RelativeLayout) view.findViewById(R.id.backgr);
                if (backgr != null) {
                    backgr.setBackgroundResource(isIncoming ? R.drawable.round_left12 : R.drawable.round_right12);
                }
                TextView tv_autodel = (TextView)view.findViewById(R.id.remaining_time);
                if (note.getAutoDeleteTime() > 0L) {
                    if (Build.VERSION.SDK_INT >= 11 && !isUsingSecureFlag && isIncoming) {
                        isUsingSecureFlag = true;
                        finish();
                        startActivity(getIntent());
                    }
                    tv_autodel.setVisibility(View.VISIBLE);
                    if (!isIncoming) {
                        tv_autodel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_hourglass,0,0,0);
                    }
                } else {
                    tv_autodel.setVisibility(View.GONE);
                }

                Date sentDate = new Date(note.getSentTime());

                TextView tv_time = (TextView) view.findViewById(R.id.time);
                String timeText = "";
                if (mUnseenNoteSeparatorPos >= 0 && pos > mUnseenNoteSeparatorPos) {
                    timeText = DateFormat.getDateFormat(ChatViewActivity.this).format(sentDate) + " ";
                }
                timeText += DateFormat.getTimeFormat(ChatViewActivity.this).format(sentDate);
                if (note.hasVideo()) {
                    try {
                        File f = dataAdapter.getPhotoFile(note.getId());
                        final long photoLength = f.length();
                        if (photoLength > 0L) {
                            timeText += ", " + ToastActivity.humanReadableByteCount(photoLength);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                tv_time.setText(" " + timeText);

                // Bilder müssen bei jedem Bildlauf neu gesetzt werden, da hier ein View recyclet wird.
                ImageView bannerImage = (ImageView) view.findViewById(R.id.bannerImage);
                if (bannerImage != null) bannerImage.setImageDrawable(null);
                TextView tv_banner = (TextView) view.findViewById(R.id.banner);
                if (tv_banner != null) tv_banner.setText("");

                TextView tv_msgText = ((TextView) view.findViewById(R.id.message_text));
                LinearLayout lv = (LinearLayout) view.findViewById(R.id.eventStuff);
                if (lv != null) {
                    lv.setVisibility(note.hasEvent() || note.isFileOffer() || note.isFileOrder() || note.isPayment() ? View.VISIBLE : View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nodge.getLayoutParams();
                    params.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_BOTTOM,note.hasEvent() ? R.id.eventStuff : R.id.note_image);
                    nodge.setLayoutParams(params);
                }
                TextView tv_requestResult = (TextView)view.findViewById(R.id.requestResult);
                if ( tv_requestResult != null ) {
                    tv_requestResult.setText("");
                    tv_requestResult.setVisibility(View.GONE);
                }
                if (note.hasEvent()) {
                    TextView tv = (TextView) view.findViewById(R.id.eventText);
                    String stExtraInfo = "";
                    ICalendarEvent evt = ICalendarEvent.initFromText( note.getText() );
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.eventButtons);
                    boolean eventButtonsVisible = (note.getText().contains("METHOD:REQUEST") && evt.getMyAttendStatus()==null);
                    ll.setVisibility(eventButtonsVisible ? View.VISIBLE : View.GONE);

                    if (evt.name == null) {
                        if (evt.attendees != null && evt.attendees.size() > 0) {
                            stExtraInfo = evt.attendees.get(0).status + "\n\n";
                        }
                        dataAdapter.open(true);
                        // quotes are doubled so that values from the received event stay inside the SQL literals
                        DataAdapter.BotherMeNoteInfo cancelledNote = dataAdapter.fetchBotherMeNote("msgFrom = '" + String.valueOf(evt.creator).replace("'", "''") + "' AND text LIKE '%METHOD:REQUEST%UID:" + String.valueOf(evt.UID).replace("'", "''") + "%'");
                        dataAdapter.close();
                        if ( cancelledNote != null ) {
                            evt = ICalendarEvent.initFromText(cancelledNote.getText());
                            SimpleDateFormat df = new SimpleDateFormat();
                            stExtraInfo = evt.name + "\n" + df.format(evt.startDate) + "\n" + stExtraInfo;
                        }
                    } else {
                        SimpleDateFormat df = new SimpleDateFormat();
                        stExtraInfo = evt.name + "\n" + df.format(evt.startDate);
                        if ( !evt.location.isEmpty() ) stExtraInfo += "\n" + evt.location;
                        if ( !evt.eventDescription.isEmpty() ) stExtraInfo += "\n" + evt.eventDescription;
                        if ( !eventButtonsVisible ) stExtraInfo += "\n\n";
                    }
                    SpannableStringBuilder stSpanBuilder = new SpannableStringBuilder(stExtraInfo);
                    if ( stExtraInfo.indexOf('\n')>0 ) {
                        stSpanBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, stExtraInfo.indexOf('\n'), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    tv.setText(stSpanBuilder);
                    tv.setMovementMethod(LinkMovementMethod
                            .getInstance());

                    ((LinearLayout) view.findViewById(R.id.bann)).setBackgroundResource(R.drawable.round_banner14);

                } else if (note.isFileOffer()) {
                    // parse data
                    String amount = "";
                    int ind1 = note.getText().indexOf(";pom=");
                    if (ind1 >= 0) {
                        String t = note.getText();
                        long x = Long.parseLong(note.getText().substring(ind1 + 5, t.indexOf(';', ind1 + 5)));
                        amount = String.format("%.8f \u20BF" + " (~%.2f $)", 0.000000000001f * x, 0.01f*(long)(App.btcRate *x/10000000000L));
                    }
                    ind1 = note.getText().indexOf(";cdo=");
                    if (ind1 >= 0) {
                        String t = note.getText();
                        long x = Long.parseLong(note.getText().substring(ind1 + 5, t.indexOf(';', ind1 + 5)));
                        amount = String.format("%.2f $" + " (~%.8f \u20BF)", 0.01f * x, 0.01f * x / App.btcRate);
                    }
                    int type = 0;
                    ind1 = note.getText().indexOf("typ=");
                    if (ind1 >= 0) {
                        String t = note.getText();
                        type = Integer.parseInt(note.getText().substring(ind1 + 4, t.indexOf(';', ind1 + 4)));
                    }
                    String description = "";
                    ind1 = note.getText().indexOf(";s=");
                    if ( ind1>=0 ) {
                        String t = note.getText();
                        long size = Long.parseLong(note.getText().substring(ind1 + 3, t.indexOf(';', ind1 + 3)));
                        int ind_f = note.getText().indexOf(";f=");

                        String[] f = note.getText().substring(ind_f + 3).split(";");
                        if ( f.length>1 ) {
                            description = getString(R.string.nFiles).replace("%COUNT%",String.format("%d",f.length));
                            bannerImage.setImageResource(R.drawable.file_multi);
                        } else {
                            description = f[0].substring(f[0].lastIndexOf('/') + 1);
                            bannerImage.setImageResource(App.imageFromFileExt(f[0].contains(".") ? f[0].substring(f[0].lastIndexOf(".") + 1).toLowerCase(Locale.ROOT) : ""));
                        }
                        description = description + " (" + ToastActivity.humanReadableByteCount(size) + ")";

                        description = getString(R.string.payFile).replace("%FILES%",description);
                    } else {
                        ind1 = note.getText().indexOf(";d=");
                        description = note.getText().substring(ind1 + 3);
                        if ( type==1 ) {
                            bannerImage.setImageResource(R.drawable.file_url);
                            if (isIncoming && note.getText().indexOf(";acc=") < 0) {
                                description = getString(R.string.hiddenURL);
                            }
                        }
                        description = getString(R.string.payRest).replace("%DESCRIPTION%",description);
                    }
                    description = description.replace("%AMOUNT%",amount);

                    String tv_msgtext = DateFormat.getDateFormat(ChatViewActivity.this).format(sentDate) + " ";
                    tv_msgtext += DateFormat.getTimeFormat(ChatViewActivity.this).format(sentDate);
                    String senderName = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgFrom(), 2);
                    if (senderName == null || senderName.length() == 0)
                        senderName = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgFrom(), 3);
                    if (senderName == null && note.getMsgFrom().equals(App.XMPPGlobals.getMyXmppUserid()))
                        senderName = App.XMPPGlobals.mPrefMyXmppName;
                    if ( senderName==null || senderName.length()==0 ) senderName = "???";
                    description = description.replace("%DATE%", tv_msgtext);
                    description = description.replace("%SENDER%",senderName);
                    int ind_due = note.getText().indexOf(";due=");
                    int seconds = 0;

                    String due = "???";
                    if ( ind_due>=0 ) {
                        String t = note.getText();
                        seconds = Integer.parseInt(note.getText().substring(ind_due + 5, t.indexOf(';', ind_due + 5)));
                        switch (seconds) {
                            case 60:due = getString(R.string.time1min);break;
                            case 300:due = getString(R.string.time5min);break;
                            case 900:due = getString(R.string.time15min);break;
                            case 3600:due = getString(R.string.time1h);break;
                            case 43200:due = getString(R.string.time12h);break;
                            case 86400:due = getString(R.string.time1d);break;
                            case 604800:due = getString(R.string.time7d);break;
                            case 1209600:due = getString(R.string.time14d);break;
                        }
                    }
                    description = description.replace("%DUE%",due);

                    String title = getString(R.string.aFile);
                    description = description.replace("%TITLE%",title);

                    TextView tv = (TextView) view.findViewById(R.id.eventText);
                    tv.setText(description);

                    ind1 = note.getText().indexOf(";b=1");
                    if ( note.getText().indexOf(";b=1") > 0 ) {
                        // Wenn die Payment noch nicht bezahlt ist, soll der Bestellauftrag evtl. ablaufen
                        long strEndDate = (note.getSentTime() / 1000 + seconds);
                        long currentDate = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                        if (currentDate >= strEndDate && isIncoming ) {
                            note.setText(note.getText().replace(";b=1", String.format(";dec=%d", currentDate)));
                            dataAdapter.open(false);
                            dataAdapter.updateBotherMeNote(note);
                            dataAdapter.close();
                            XMPPTransfer xt = new XMPPTransfer(true);
                            xt.SendAdminXMPPMsg(note.getMsgSenderJid(), "offer declined", note.getIdent(), false);
                            ind1 = -1;
                        }
                    }
                    int acc = note.getText().indexOf(";acc=");
                    int dec = note.getText().indexOf(";dec=");
                    if ( acc>=0 || dec>=0 ) {
                        tv_requestResult.setVisibility(View.VISIBLE);
                        String dateString = DateFormat.getDateFormat(ChatViewActivity.this).format(sentDate) + " ";
                        dateString += DateFormat.getTimeFormat(ChatViewActivity.this).format(sentDate);
                        if ( acc>=0 ) {
                            tv_requestResult.setTextColor(Color.rgb(34, 177, 76));
                            tv_requestResult.setBackgroundResource(R.drawable.accept_border);
                            tv_requestResult.setText(getString(R.string.accepted) + " " + dateString);
                        } else {
                            tv_requestResult.setTextColor(Color.rgb(237, 28, 36));
                            tv_requestResult.setBackgroundResource(R.drawable.decline_border);
                            tv_requestResult.setText(getString(R.string.declined) + " " + dateString);
                        }

                    }
                    String[] types = new String[]{getString(R.string.file), getString(R.string.url), getString(R.string.rent), getString(R.string.bill), getString(R.string.other)};
                    tv_banner.setText(getString(R.string.paymentRequest) + " - " + types[type]);
                    ((LinearLayout) view.findViewById(R.id.bann)).setBackgroundResource(R.drawable.round_banner14);
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.eventButtons);
                    ll.setVisibility( ind1>=0 && isIncoming ? View.VISIBLE : View.GONE);
                    if ( ind1>=0 && isIncoming ) {
                        Button b = (Button) view.findViewById(R.id.yesButton);
                        b.setText(R.string.accept);
                        b = (Button) view.findViewById(R.id.noButton);
                        b.setVisibility(View.VISIBLE);
                        b.setText(android.R.string.cancel);

                    }
                } else if (note.isFileOrder()) {
                    // Bestellauftrag
                    int indf = note.getText().indexOf(";");
                    if ( indf>=0 ) {
                        String ident = note.getText().substring(0,indf);
                        String status = note.getText().substring(indf+1);
                        {int ind1 = status.indexOf(";"); if (ind1 >= 0) status = status.substring(0, ind1); }
                        dataAdapter.open(true);
                        // quotes are doubled so that the received ident stays inside the SQL literal
                        DataAdapter.BotherMeNoteInfo fopRequest = dataAdapter.fetchBotherMeNote("ident = '" + ident.replace("'", "''") + "'");
                        dataAdapter.close();
                        String f_str = "???";
                        if (fopRequest != null) {
                            indf = fopRequest.getText().indexOf(";f=");
                            if (indf >= 0) {
                                String[] f = fopRequest.getText().substring(indf + 3).split(";");
                                if (f.length > 1) {
                                    bannerImage.setImageResource(R.drawable.file_multi);
                                    f_str = getString(R.string.nFiles).replace("%COUNT%",String.format("%d",f.length));
                                } else {
                                    bannerImage.setImageResource(App.imageFromFileExt(f[0].contains(".") ? f[0].substring(f[0].lastIndexOf(".") + 1).toLowerCase(Locale.ROOT) : ""));
                                    f_str = f[0].substring(f[0].lastIndexOf('/') + 1);
                                }
                            } else {
                                indf = fopRequest.getText().indexOf(";d=");
                                f_str = fopRequest.getText().substring(indf+3);
                            }
                        }

                        int ind1 = note.getText().indexOf(";b=1");
                        if ( ind1>=0 && isIncoming ) {
                            Button b = (Button) view.findViewById(R.id.yesButton);
                            b.setText( status.equals("accepted") ? R.string.send : android.R.string.ok);
                        }
                        LinearLayout ll = (LinearLayout) view.findViewById(R.id.eventButtons);
                        ll.setVisibility( ind1>0 && isIncoming ? View.VISIBLE : View.GONE);

                        if ( status.equals("accepted") ) {
                            f_str += "\n" + getString(R.string.offerAccepted);
                        } else if ( status.equals("accepted,finished") ) {
                            f_str += "\n" + getString(R.string.offerAccepted) + "\n" + getString(R.string.filetransferFinished);
                        }

                        TextView tv = (TextView) view.findViewById(R.id.eventText);
                        tv.setText(f_str);
                    }
                    tv_banner.setText(R.string.fileOrder);
                    ((LinearLayout)view.findViewById(R.id.bann)).setBackgroundResource(R.drawable.round_banner14);

                } else if (note.isPayment()) {
                    int indf = note.getText().indexOf("=;");
                    String trxData64;
                    byte[] trxData;
                    trxData64 = note.getText().substring(0,indf+1);
                    trxData = Base64.decode(trxData64, Base64.DEFAULT);

                    byte[] header = Arrays.copyOf(trxData, 16);
                    byte[] sig = Arrays.copyOfRange(trxData, 16, Wallet.COINSIZE + 16);
                    long amount = Wallet.getCoinValue( sig );

                    if (ByteBuffer.wrap(header).getLong() == 0) {
                        bannerImage.setImageResource(R.drawable.coin_o);
                    } else {
                        bannerImage.setImageResource(R.drawable.omega_coin);
                    }
                    tv_banner.setText(R.string.payment);

                    indf = note.getText().indexOf(";d=");
                    String title = "";
                    if ( indf>=0 ) {
                        title = note.getText().substring(indf+3);
                        indf = title.indexOf("[");
                        if (indf >= 0) title = title.substring(0, indf);
                    }

                    String stConversionText = String.format("%.8f \u20BF" + " (~%.2f $)", 0.000000000001f * amount, 0.000000000001f * amount * App.btcRate );

                    String msg = getString(isIncoming ? (title.length()>0 ? R.string.getPayTitle : R.string.getPay) : (title.length()>0 ? R.string.payStrTitle : R.string.payStr));
                    msg = msg.replace("%AMOUNT%",stConversionText);

                    String recipientName = isIncoming ? note.getMsgSenderName() : XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgGroup(), 2);
                    if ( recipientName == null || recipientName.length() == 0 ) {
                        recipientName = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgGroup(), 3);
                    }
                    msg = msg.replace("%NAME%",recipientName);
                    msg = msg.replace("%TITLE%",title);

                    String dateTimeStr = DateFormat.getDateFormat(ChatViewActivity.this).format(sentDate) + " ";
                    dateTimeStr += DateFormat.getTimeFormat(ChatViewActivity.this).format(sentDate);
                    msg = msg.replace("%DATE%",dateTimeStr);
                    // evt Bezahlt oder storniert-Hinweis
                    if ( note.getText().indexOf("[")<0 ) {
                        // Ersteinlesung beim Empfangenen der Transaktion
                        boolean changed = false;
                        if (ByteBuffer.wrap(header).getLong() != 0) {
                            if ( App.wallet.transactions.size()>0 ) {
                                Sodium s = new SodiumAndroid();

                                byte[] trxHash = new byte[33];
                                s.sodium_bin2hex(trxHash, 33, header, 16);
                                String trxIdent = new String(trxHash, 0, 32);

                                for (int i = 0; i < App.wallet.transactions.size(); ++i) {
                                    Transaction trx = App.wallet.transactions.get(i);
                                    if ( trx.transactionId.equals(trxIdent) ) {
                                        if (trx.state == 2L) {
                                            note.setText(note.getText() + "[done]");
                                            changed = true;
                                        } else if (trx.state == 1L) {
                                            note.setText(note.getText().replace(";b=1", "") + "[canceled]");
                                            changed = true;
                                        }
                                        break;
                                    }
                                }
                            }

                        } else if ( note.getReceiveTime() == 0 && note.getSendState() != 4) {
                            // erzeugte Empfangsnachricht
                            note.setText(note.getText() + "[done]");
                            changed = true;
                        }
                        // speichern der modifizierten Nachricht
                        if ( changed ) {
                            dataAdapter.open(false);
                            dataAdapter.updateBotherMeNote(note);
                            dataAdapter.close();
                        }
                    }
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.bann);
                    if ( note.getText().indexOf("[canceled]")>=0 ) {
                        msg = getString(R.string.paymentCanceled);
                        ll.setBackgroundResource(R.drawable.round_red14);
                    } else if ( note.getText().indexOf("[done]")>=0 ) {
                        ll.setBackgroundResource(R.drawable.round_green14);
                    } else {
                        ll.setBackgroundResource(R.drawable.round_yellow14);
                    }
                    TextView tv = (TextView) view.findViewById(R.id.eventText);
                    tv.setText(msg);

                    int ind1 = note.getText().indexOf(";b=1");
                    if ( ind1>=0 ) {
                        Button b = (Button) view.findViewById(R.id.yesButton);
                        String st = getString(R.string.openWallet);
                        if ( !isIncoming ) {
                            st = getString(R.string.revoke);
                            if (App.wallet.secondsLeft>0) {
                                st = st + String.format(" %d", App.wallet.secondsLeft);
                            } else {
                                note.setText(note.getText().replace(";b=1", ""));
                                dataAdapter.open(false);
                                dataAdapter.updateBotherMeNote(note);
                                dataAdapter.close();
                                ind1 = -1;
                            }
                        }
                        b.setText(st);
                        b = (Button) view.findViewById(R.id.noButton);
                        b.setVisibility(View.GONE);
                    }
                    ll = (LinearLayout) view.findViewById(R.id.eventButtons);
                    ll.setVisibility( ind1>=0 ? View.VISIBLE : View.GONE);

                } else if (note.isFileTransfer()) {
                    String comment = "";
                    int ind = note.getText().indexOf("<b>");
                    int ind2 = note.getText().indexOf("</b>");
                    if ( ind!=-1 && ind2!=-1 ) comment = note.getText().substring(ind + 3, ind2);
                    if ( note.localPath != null) {
                        String msg = (isIncoming ? getString(R.string.fileTransfer) : getString(R.string.youSentAFile))
                                + "\n" + getString(R.string.comment) + " " + "\"" + comment + "\"." + "\n<FMB>";
                        SpannableString content = new SpannableString(msg);
                        content.setSpan(new ImageSpan(ChatViewActivity.this, R.drawable.icon_fileman), content.length() - 5, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv_msgText.setText(content);
                    } else if ( isIncoming ) {
                        String msg = getString(R.string.fileTransfer) + "\n" + getString(R.string.comment) + " " + "\"" + comment + "\"." + "\n" + getString(R.string.pleaseClickDownload) + "\n<DLB>";
                        SpannableString content = new SpannableString(msg);
                        content.setSpan(new ImageSpan(ChatViewActivity.this, R.drawable.icon_download), content.length() - 5, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv_msgText.setText(content);
                    } else {
                        if (note.getText().contains(App.getContext().getString(R.string.newFiletransferUpload)) || note.getText().contains(App.getContext().getString(R.string.newFiletransferDownload) )) {
                            tv_msgText.setText(note.getText());
                        } else {
                            tv_msgText.setText(getString(R.string.youSentAFile) + "\n" + getString(R.string.comment) + " " + "\"" + comment + "\".");
                        }
                    }

                } else if (note.hasAttachment()) {
                    String[] files = note.localPath != null ? note.localPath.split(";") : null;
                    boolean haveAllLocalFiles = files != null && files.length>0;
                    for (int i=0;haveAllLocalFiles && i<files.length;++i) {
                        String fileName = App.mDownloadFolder + "/" + files[i];
                        File testFile = new File(fileName);
                        haveAllLocalFiles = testFile.exists();
                    }
                    String msg = note.getText() + "\n";
                    SpannableString content = new SpannableString(msg + "<FMB>");
                    if (haveAllLocalFiles) {
                        content.setSpan(new ImageSpan(ChatViewActivity.this, R.drawable.icon_fileman), content.length() - 5, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        content.setSpan(new ImageSpan(ChatViewActivity.this, R.drawable.icon_download), content.length() - 5, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    tv_msgText.setText(content);
                } else if (tv_msgText != null) {
                    if (note.hasAudio()) {
                        tv_msgText.setText("                                ");
                    } else {

                        if (note.getText().contains("<img src")) {
                            URLImageParser p = new URLImageParser(tv_msgText, App.getContext());
                            Spanned htmlSpan = Html.fromHtml(note.getText(), p, null);
                            tv_msgText.setText(htmlSpan, TextView.BufferType.SPANNABLE);
                        } else {
                            tv_msgText.setText(EmojiSupport.getEmotifiedText(note.getText(), (int) tv_msgText.getTextSize(), false));
                        }
                    }
                }

                // get screen size
                int height, width;
                if (Build.VERSION.SDK_INT >= 13) {
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    width = size.x;
                    height = size.y;
                } else {
                    width = getWindowManager().getDefaultDisplay().getWidth();
                    height = getWindowManager().getDefaultDisplay().getHeight();
                }

                boolean hasValidSender = false;
                TextView tv_sender = (TextView) view.findViewById(R.id.senderInGroup);
                if (XMPPTransfer.getBoolFromContactDBbyUserid(mChatWith, 19) && isIncoming && tv_sender != null) {
                    String sender = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgFrom(), 2);
                    if (sender == null || sender.length() == 0)
                        sender = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgFrom(), 3);
                    if (sender != null && sender.length() > 0) {
                        tv_sender.setText(sender + ":");
                        hasValidSender = true;
                    }
                }
                tv_sender.setVisibility(hasValidSender ? View.VISIBLE : View.GONE);
                ImageView playOv = (ImageView) view.findViewById(R.id.playOv);
                if (playOv != null) {
                    playOv.setVisibility(note.hasVideo() ? View.VISIBLE : View.GONE);
                }
                final LinearLayout rlAudio = (LinearLayout) view.findViewById(R.id.play_layout);

                if (rlAudio != null) {
                    rlAudio.setVisibility(note.hasAudio() ? View.VISIBLE : View.GONE);
                    final ImageView play = (ImageView) rlAudio.findViewById(R.id.play_button);
                    File noteFile = dataAdapter.getFileStreamPath(DataAdapter.getAudioFileName(note.getId()));
                    if (noteFile.exists()) {
                        play.setVisibility(View.VISIBLE);
                        play.setImageResource(R.drawable.play);
                    } else {
                        if (note.hasAudio() && XMPPTransfer.imgIsDownloading(note.getId())) {
                            play.setVisibility(View.VISIBLE);
                            play.setImageResource(R.drawable.loading_audio);
                            AnimationDrawable animationDrawable = (AnimationDrawable) play.getDrawable();
                            animationDrawable.start();
                        } else {
                            play.setVisibility(View.GONE);
                        }
                    }
                    final SeekBar seekBar = (SeekBar) rlAudio.findViewById(R.id.seek_bar);
                    if (seekBar != null) {
                        seekBar.setEnabled(note.hasAudio());
                    }
                    if (mPlayingNote == note) {
                        long now = System.currentTimeMillis();
                        if (mRowSwitchTime + 300 > now && mSeekBar != null) {
                            mBadBar = seekBar;
                    /*hack: Hier wird das Problem des korrekterweise bereits auf dem vorherigen Layout gesetzten
                    mPlayButton, das wieder recyclet wurde, bearbeitet. IMO sollten die Callbacks für mSeekBar aber korrekt stoppen, wenn das View recyclet wird.*/
                        } else if (seekBar == mBadBar && mSeekBar != null) {

                        } else {
                            mRowSwitchTime = now;
                            mBadBar = null;
                            mPlayButton = play;
                            mPlayText = (TextView) view.findViewById(R.id.message_text);
                            mSeekBar = seekBar;
                            mSeekBar.setMax(mPlayer.getDuration());
                        }
                    } else { // hack
                        if (mSeekBar == seekBar) {
                            mPlayButton = null;
                            mPlayText = null;
                            mSeekBar = null;
                        }
                    }
                }

                ImageView noteImage = ((ImageView) view.findViewById(R.id.note_image));
                if (noteImage != null) {
                    noteImage.setClipToOutline(true);
                    if ( isIncoming && note.hasSelfieCheckSet() ) {
                        noteImage.setImageResource(R.drawable.selfi_placeholder);
                    }
                    String imgName = null;
                    if ( note.hasVideo() ) {
                        imgName = DataAdapter.getPreviewFileName(note.getId());
                    } else {
                        if (note.getSheetType() == -1 && (note.getReceiveTime() <= 0L || !note.hasPhoto())) {
                            if (note.hasPhoto()) {
                                imgName = DataAdapter.getPreviewFileName(note.getId());
                                File imgFile = new File(dataAdapter.getDataPath() + File.separator + imgName);
                                if (!imgFile.exists() || imgFile.length() <= 0L) {
                                    imgName = DataAdapter.getPhotoFileName(note.getId());
                                }
                            }
                        } else {
                            imgName = DataAdapter.getPreviewFileName(note.getId());
                            File imgFile = new File(dataAdapter.getDataPath() + File.separator + imgName);
                            if (!imgFile.exists() || imgFile.length() <= 0L) {
                                imgName = DataAdapter.getResultFileName(note.getId());
                            }
                        }
                    }
                    if (imgName != null) {
                        Bitmap b = null;
                        try {
                            b = BitmapFactory.decodeFile(dataAdapter.getFileStreamPath(imgName).getAbsolutePath());
                        } catch (Throwable e) {
                            b = null;
                        }
                        if (b != null) {
                            int destWidth = width / 2 - 20; // Die Bildbreite wird auf die halbe Bildschirmbreite festgelegt
                            int destHeight = b.getHeight() * destWidth / b.getWidth();
                            int maxHeight = height / 2 - 20;
                            if ( destHeight > maxHeight ) {
                                destHeight = maxHeight; // falls bei hochformatigen Bildern die Bildhöhe unterschritten wäre, dann lieber eine mögliche paramentrierte Bildbreite verkleinern
                                destWidth = b.getWidth() * destHeight / b.getHeight();
                            }
                            try {
                                b = Bitmap.createScaledBitmap(b, destWidth, destHeight, true);
                            } catch (Throwable e) {
                                // keep the unscaled bitmap
                            }
                            if (!(isIncoming && note.hasSelfieCheckSet()))
                                noteImage.setImageBitmap(b);
                        } else {
                            if ( XMPPTransfer.imgIsDownloading(note.getId()) ) {
                                playOv.setVisibility(View.VISIBLE);
                                playOv.setImageResource(R.drawable.loading);
                                AnimationDrawable animationDrawable = (AnimationDrawable) playOv.getDrawable();
                                animationDrawable.start();
                            } else playOv.setVisibility(View.GONE);
                            noteImage.setImageDrawable(null);
                        }
                    } else {
                        if (!(isIncoming && note.hasSelfieCheckSet()))
                            noteImage.setImageDrawable(null);
                    }
                }

                // Versenden eines Empfangsquittung
                if ( note.getSendState() == 6 ) {
                    note.setSendState(0);
                    dataAdapter.open(false);
                    dataAdapter.updateBotherMeNote(note);
                    dataAdapter.close();

                    XMPPTransfer xmpp = new XMPPTransfer(true);

                    XMPPTransfer.writeToLogFile("ChatViewActivity: displayedInChat(): send \"seen\" acknowledgment, getIdent()=" + note.getIdent() + "\n");

                    xmpp.SendAdminXMPPMsg( note.getMsgSenderJid(), "The note has been seen by the receiver.", note.getIdent(), false);
                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel((int) note.getId() + 13372344);
                }

            } else {
                if (mUnseenNoteSeparatorPos > -1 && pos == mUnseenNoteSeparatorPos) {
                    TextView tv_dateText = (TextView) view.findViewById(R.id.dateText);
                    tv_dateText.setText(getString(R.string.unreadMessages));
                } else if (pos + 1 < getCount()) {
                    TextView tv = (TextView) view.findViewById(R.id.dateText);
                    DataAdapter.BotherMeNoteInfo nextNote = getItem(pos + 1);
                    if (tv != null && nextNote != null) {
                        Date sentDate = new Date(nextNote.getSentTime());
                        tv.setText(DateFormat.getDateFormat(ChatViewActivity.this).format(sentDate));
                    }
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }
    }

    private int mUnseenNoteSeparatorPos = -1;
    private DataAdapter.BotherMeNoteInfo mPlayingNote = null;
    private MediaPlayer mPlayer = null;
    private SeekBar mSeekBar = null;
    private SeekBar mBadBar = null;
    long mRowSwitchTime = 0;
    private TextView mPlayText = null;
    private ImageView mPlayButton = null;

}
