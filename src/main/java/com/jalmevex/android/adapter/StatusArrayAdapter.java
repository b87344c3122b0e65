/*
 * Presents Status objects in a spinner under their names. Fresh selected-item views are inflated
 * from the platform spinner-item layout, and their TextView root is stored in a holder on the tag
 * so reused views skip both inflation and lookup. The base adapter makes drop-down rows, and their
 * text is swapped for the status name.
 */
package com.jalmevex.android.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.model.Status;

import java.util.List;

public class StatusArrayAdapter extends ArrayAdapter<Status>
{
    private final RedmineActivityInterface context;
    private final List<Status>      list;

    public StatusArrayAdapter(RedmineActivityInterface context, List<Status> list)
    {
        super(context.getActivity(), android.R.layout.simple_spinner_item, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent)
    {
        View row = pConvertView;
        if (pConvertView == null)
        {
            LayoutInflater inflater = context.getActivity().getLayoutInflater();
            row = inflater.inflate(android.R.layout.simple_spinner_item, null);

            ViewHolder viewHolder = new ViewHolder();

            // Valid because the platform spinner-item layout is a single TextView.
            viewHolder.name = (TextView) row;
            row.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) row.getTag();
        Status status = list.get(pPosition);
        holder.name.setText(status.getName());

        return row;
    }

    private static class ViewHolder
    {
        protected TextView name;
    }

    @Override
    public View getDropDownView(int _position, View _convertView, ViewGroup _parent)
    {
        // Succeeds only when the drop-down layout configured on this adapter has a CheckedTextView
        // root.
        CheckedTextView textView = (CheckedTextView) super.getDropDownView(_position, _convertView, _parent);
        textView.setText(list.get(_position).getName());
        return textView;
    }
}
