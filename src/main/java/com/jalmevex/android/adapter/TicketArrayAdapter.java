/*
 * Renders each Issue as a list row with subject, status and priority, and id, plus a tappable
 * information area and two image buttons. The information area and both buttons carry the row's
 * Issue in their view tags, and listeners are created once per inflated row and read those tags
 * when clicked, so a recycled row only needs its tags re-pointed. Tapping the information area
 * opens the ticket screen, one button opens a CommentCreateDialog and the other leads to
 * time-entry creation through a SyncDialog.
 */
package com.jalmevex.android.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.dialog.CommentCreateDialog;
import com.jalmevex.android.dialog.SyncDialog;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.handler.TimeentryCreateActivity;
import com.jalmevex.android.ta.beans.Issue;

import java.util.List;

public class TicketArrayAdapter extends ArrayAdapter<Issue>
{
    private final RedmineActivityInterface context;
    /**
     * Same list passed to the base adapter; getView reads items straight from it.
     */
    private final List<Issue>     list;

    public TicketArrayAdapter(final RedmineActivityInterface _context, List<Issue> _list)
    {
        super(_context.getActivity(), R.layout.rowticketlist, _list);
        context = _context;
        list = _list;
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent)
    {
        View row = pConvertView;

        if (pConvertView == null)
        {
            LayoutInflater inflater = context.getActivity().getLayoutInflater();
            row = inflater.inflate(R.layout.rowticketlist, null);

            final ViewHolder viewHolder = new ViewHolder();

            // Lookups happen once per inflated row; later calls reach the views through the
            // holder.
            viewHolder.ticketname = row.findViewById(R.id.ticketname);
            viewHolder.ticketstatusandpriority = row
                    .findViewById(R.id.ticketstatusandpriority);
            viewHolder.ticketid = row.findViewById(R.id.ticketid);
            viewHolder.ticketinformationtext = row.findViewById(R.id.ticketinformationtext);

            // Reads the Issue from this view's tag at click time, not from pPosition, because the
            // row may have been recycled for another position since.
            viewHolder.ticketinformationtext.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent ticketActivity = new Intent(context.getActivity(), TicketActivity.class);
                    ticketActivity.putExtra("issueId",
                            ((Issue) viewHolder.ticketinformationtext.getTag()).getId()); 
                    context.getActivity().startActivity(ticketActivity);
                }
            });

            viewHolder.ticketinformationtext.setTag(list.get(pPosition));

            viewHolder.commentcreatebutton = row.findViewById(R.id.commentcreatebutton);

            viewHolder.commentcreatebutton.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The Issue comes from the button's tag, which getView sets to the row's
                    // current item.
                    new CommentCreateDialog(context, (Issue)viewHolder.commentcreatebutton.getTag()).createDialog();
                }
            });
            viewHolder.commentcreatebutton.setTag(list.get(pPosition));

            viewHolder.timeentrycreatebutton = row
                    .findViewById(R.id.timeentrycreatebutton);

            viewHolder.timeentrycreatebutton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The intent is only built in the onModeOnlineOrClickPositive override, so
                    // opening time-entry creation depends on SyncDialog invoking it.
                    new SyncDialog(context) {

                        @Override
                        protected void onModeOnlineOrClickPositive()
                        {
                            Intent timeentryCreateActivity = new Intent(context.getActivity(), TimeentryCreateActivity.class);
                            timeentryCreateActivity.putExtra("issueId", ((Issue)viewHolder.timeentrycreatebutton.getTag()).getId());
                            context.getActivity().startActivity(timeentryCreateActivity);
                        }
                        
                    };
                }
            });
            viewHolder.timeentrycreatebutton.setTag(list.get(pPosition));
            

            row.setTag(viewHolder);
        } else
        {
            ((ViewHolder) row.getTag()).commentcreatebutton.setTag(list.get(pPosition));
            ((ViewHolder) row.getTag()).timeentrycreatebutton.setTag(list.get(pPosition));
            ((ViewHolder) row.getTag()).ticketinformationtext.setTag(list.get(pPosition));
        }
        // New and recycled rows alike now have all three tags pointing at this position's Issue;
        // the text views are not tagged because they have no listeners.
        ViewHolder holder = (ViewHolder) row.getTag();
        Issue ticket = list.get(pPosition);
        holder.ticketname.setText(ticket.getSubject());
        // Example: status name New and priority text Normal show as New / Normal.
        holder.ticketstatusandpriority.setText(ticket.getStatusName() + " / "
                + ticket.getPriorityText());
        // Example: id 42 shows as #42.
        holder.ticketid.setText("#" + ticket.getId());

        return row;
    }

    private static class ViewHolder
    {
        protected TextView ticketname;
        protected TextView ticketstatusandpriority;
        protected TextView ticketid;
        protected TableLayout ticketinformationtext;
        protected ImageButton commentcreatebutton;
        protected ImageButton timeentrycreatebutton;
    }

}
