/*
 * Turns each Contact into a contact_row view. A freshly inflated row gets a ViewHolder holding its
 * three views, and a recycled row reuses the holder stored in its tag. The name falls back to the
 * number and the subtitle falls back to the email. The picture is a blocked icon, the contact's
 * image found by user id, or a group or single default.
 */
package com.misatix.android.billionairapp;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ContactPickerActivity's list: picture, name, and number (or email) with the contact's average
 * star rating. Every row carries its ViewHolder as tag, which the picker's long-press menu
 * requires.
 */
class ContactAdapter extends ArrayAdapter<Contact> {
    public ContactAdapter(Context context, int resource, ArrayList<Contact> contacts) {
        super(context, resource, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means there is no row to recycle. The row is inflated with
        // attachToRoot false because the ListView adds it itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_row, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.contactPic = (ImageView) convertView.findViewById(R.id.contactpic);
            // setClipToOutline exists only from API 21. Older devices show the picture unclipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.contactPic.setClipToOutline(true);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Contact contact = getItem(position);
        holder.name.setText(contact.displayName != null ? contact.displayName : contact.phoneNumber);

        // An empty phone number counts as missing, so the email is used; a contact with neither
        // gets an empty subtitle. Math.min keeps a rating above 5.5 within the five stars.
        String subtitle = contact.phoneNumber != null && contact.phoneNumber.length() > 0 ? contact.phoneNumber : contact.email;
        // The same star string as the own rating in MessSettingsActivity: the average rounded,
        // e.g. 3.6 gives four stars.
        if (contact.rating > 0)
            subtitle = String.format("%s  %s %.1f", subtitle != null ? subtitle : "", "\u272f\u272f\u272f\u272f\u272f".substring(0, Math.min(5, (int) (0.5 + contact.rating))), contact.rating);
        holder.subtitle.setText(subtitle);

        // Every branch sets an image, because a recycled row still shows the previous contact's
        // picture.
        if (contact.blocked) {
            holder.contactPic.setImageResource(R.drawable.user_profile_blocked);
        } else {
            Uri contactPic = contact.userId != null ? XMPPTransfer.getContactImageURIbyUserid(contact.userId) : null;
            // A null or empty URI counts as having no picture, and the default icon is then chosen
            // by isGroup.
            if (contactPic != null && !contactPic.equals(Uri.EMPTY))
                holder.contactPic.setImageURI(contactPic);
            else
                holder.contactPic.setImageResource(contact.isGroup ? R.drawable.user_group : R.drawable.user_profile);
        }
        return convertView;
    }

    /**
     * Filled once per inflated row and reused for every contact that row later shows.
     */
    static class ViewHolder {
        TextView name;
        TextView subtitle;
        ImageView contactPic;
    }
}
