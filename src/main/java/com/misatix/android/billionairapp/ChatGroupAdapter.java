package com.misatix.android.billionairapp;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Chat picker list adapter. Without direct communication and a registered number, row 1 is shown
 * greyed and cannot be tapped.
 */
class ChatGroupAdapter extends ArrayAdapter<ChatGroup> {

    private boolean offerSelfieCheck;
    private boolean hasRegisteredPhonenumber;

    public ChatGroupAdapter(Context context, int textViewResourceId, List<ChatGroup> chatGroups, boolean offerSelfieCheck) {
        super(context, textViewResourceId, chatGroups);
        this.offerSelfieCheck = offerSelfieCheck;
        // The phone number is read once here; isEnabled keeps this value even if a number is
        // registered later.
        this.hasRegisteredPhonenumber = !XMPPPhonenumber.ReadPhonenumber().equals("");
    }

    @Override
    public boolean isEnabled(int position)
    {
        // With direct communication on and a number registered, every row can be tapped.
        if (App.mUseDirectCommunication && hasRegisteredPhonenumber)
            return true;

        if (position != 1)
            return true;
        else
            return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatGroup chatGroup = getItem(position);
        final ViewHolder holder;
        if (convertView == null) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.chatgroup_row, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
            holder.contactPic = (ImageView) v.findViewById(R.id.contactpic);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.contactPic.setClipToOutline(true);
            holder.unseenEye = (ImageView)v.findViewById(R.id.unseenEye);
            holder.encPW = (ImageView) v.findViewById(R.id.encPW);
            holder.chatAccess = (ImageView) v.findViewById(R.id.chatAccess);
            v.setTag(holder);
            convertView = v;
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.partnerId = chatGroup.partnerId;

        String phonenumber = XMPPPhonenumber.ReadPhonenumber();
        int firstID = 0;
        // firstID 0 when direct communication is usable, otherwise 1; it picks which fixed row
        // gets a special icon.
        if (App.mUseDirectCommunication && !phonenumber.equals(""))
            firstID = 0;
        else
            firstID = 1;

        // Disabled rows get a grey tint and lower alpha. Recycled views keep it, since enabled
        // rows never reset it.
        if (!isEnabled(position)) {
            int sdk = android.os.Build.VERSION.SDK_INT;
            convertView.setBackgroundColor(0x508090A0);
            if(sdk >= 11)
                convertView.setAlpha(0.8f);
        }

        if (chatGroup.unseenCount > 0) {
            holder.name.setText(chatGroup.displayName + " [" + chatGroup.unseenCount + "]");
            holder.name.setTextColor(Color.RED);
        }
        else
        {
            holder.name.setText(chatGroup.displayName);
            holder.name.setTextColor(Color.BLACK);
        }

        // When firstID is 1, row 0 gets the exclamation icon; otherwise row firstID gets the
        // new-note icon and the rest show contacts.
        if ((firstID != 1) || (position != 0)) {
            if (position == (firstID + 1) - 1) {
                holder.contactPic.setImageResource(R.drawable.newnote_p);
                holder.encPW.setVisibility(View.GONE);
                holder.chatAccess.setVisibility(View.GONE);
            } else {
                holder.contactPic.setVisibility(View.VISIBLE);
                if (chatGroup.partnerBlocked)
                    holder.contactPic.setImageResource(R.drawable.user_profile_blocked);
                else {
                    if (chatGroup.contactPic != null && !chatGroup.contactPic.equals(Uri.EMPTY))
                        holder.contactPic.setImageURI(chatGroup.contactPic);
                    else
                        holder.contactPic.setImageResource(chatGroup.isGroup ? R.drawable.user_group : R.drawable.user_profile);
                }

                // column 16: chat password, column 15: chat access
                String chatpw = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 16);
                holder.encPW.setVisibility(View.VISIBLE);
                // A non-empty chat password shows the end-to-end icon; null or empty shows it as
                // off.
                holder.encPW.setImageResource((chatpw != null) && chatpw.length() > 0 ? R.drawable.e2e_on : R.drawable.e2e_off);
                String chatAccess = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 15);
                holder.chatAccess.setVisibility(View.VISIBLE);
                holder.chatAccess.setImageResource((chatAccess != null) && chatAccess.length() > 0 ? R.drawable.padlock_closed : R.drawable.padlock_opened);
            }
        }
        else {
            holder.contactPic.setImageResource(R.drawable.exclamation_p);
            holder.encPW.setVisibility(View.GONE);
            holder.chatAccess.setVisibility(View.GONE);
        }
        holder.subtitle.setText(chatGroup.subtitle);
        holder.unseenEye.setVisibility(chatGroup.unseenCount > 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    public class ViewHolder {
        String partnerId;
        TextView name;
        TextView subtitle;
        ImageView contactPic;
        ImageView encPW;
        ImageView chatAccess;
        ImageView unseenEye;
    }
}
