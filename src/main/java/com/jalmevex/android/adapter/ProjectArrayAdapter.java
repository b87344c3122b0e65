/*
 * Renders each Project as a list row with name, description and two image buttons, and indents
 * projects that have a parent. Every click target carries its row's Project in its view tag, and
 * listeners are made once per inflated row and read that tag at click time, so recycled rows only
 * need their tags re-pointed. The name and description open the project screen, one button opens
 * the ticket list and the other leads to ticket creation through a SyncDialog. Indentation walks
 * parent ids through the adapter's own list.
 */
package com.jalmevex.android.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalmevex.android.R;
import com.jalmevex.android.context.RedmineActivityInterface;
import com.jalmevex.android.dialog.SyncDialog;
import com.jalmevex.android.handler.ProjectActivity;
import com.jalmevex.android.handler.TicketCreateActivity;
import com.jalmevex.android.handler.TicketListActivity;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.util.Formatter;

import java.util.List;

public class ProjectArrayAdapter extends ArrayAdapter<Project>
{
    private final RedmineActivityInterface context;
    /**
     * Also searched by getProjectById, so a parent only yields indentation if it is in this same
     * list.
     */
    private final List<Project>     list;

    public ProjectArrayAdapter(final RedmineActivityInterface _context, List<Project> _list)
    {
        super(_context.getActivity(), R.layout.rowprojectlist, _list);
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
            row = inflater.inflate(R.layout.rowprojectlist, null);
            
            final ViewHolder viewHolder = new ViewHolder();

            // Shared by the name and description views; it reads the project from the name view's
            // tag, which is set to the same Project as the description's.
            OnClickListener projectClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent projectActivity = new Intent(context.getActivity(), ProjectActivity.class);
                    projectActivity.putExtra("projectId", ((Project) viewHolder.projectname.getTag()).getId());
                    context.getActivity().startActivity(projectActivity);
                }
            };

            viewHolder.projectname = row.findViewById(R.id.projectname);
            viewHolder.projectname.setOnClickListener(projectClickListener);

            viewHolder.projectname.setTag(list.get(pPosition));
            viewHolder.projectdescription = row.findViewById(R.id.projectdescription);
            viewHolder.projectdescription.setOnClickListener(projectClickListener);

            viewHolder.projectdescription.setTag(list.get(pPosition));
            viewHolder.ticketlistbutton = row.findViewById(R.id.ticketlistbutton);

            viewHolder.ticketlistbutton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent ticketListActivity = new Intent(context.getActivity(), TicketListActivity.class);
                    ticketListActivity.putExtra("projectId", ((Project) viewHolder.ticketlistbutton.getTag()).getId());
                    ticketListActivity.putExtra("showClosed", false);
                    context.getActivity().startActivity(ticketListActivity);
                }
            });
            viewHolder.ticketlistbutton.setTag(list.get(pPosition));
            viewHolder.ticketcreatebutton = row.findViewById(R.id.ticketcreatebutton);

            viewHolder.ticketcreatebutton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The intent is only built inside the onModeOnlineOrClickPositive override, so
                    // whether and when ticket creation opens depends on SyncDialog invoking it.
                    new SyncDialog(context) {

                        @Override
                        protected void onModeOnlineOrClickPositive()
                        {
                            Intent ticketCreateActivity = new Intent(context.getActivity(), TicketCreateActivity.class);
                            // Takes the project from the list button's tag, which getView always
                            // sets to the same Project as the create button's.
                            ticketCreateActivity.putExtra("projectId", ((Project) viewHolder.ticketlistbutton.getTag()).getId());
                            context.getActivity().startActivity(ticketCreateActivity);
                        }
                        
                    };
                }
            });
            viewHolder.ticketcreatebutton.setTag(list.get(pPosition));

            row.setTag(viewHolder);
        } else
        {
            ((ViewHolder) row.getTag()).projectname.setTag(list.get(pPosition));
            ((ViewHolder) row.getTag()).projectdescription.setTag(list.get(pPosition));
            ((ViewHolder) row.getTag()).ticketcreatebutton.setTag(list.get(pPosition));
            ((ViewHolder) row.getTag()).ticketlistbutton.setTag(list.get(pPosition));
        }
        // For new and recycled rows alike, the tags now point at this position's Project, so the
        // listeners made when the row was first inflated act on it.
        ViewHolder holder = (ViewHolder) row.getTag();
        Project pro = list.get(pPosition);
        holder.projectname.setText(pro.getName());
        holder.projectdescription.setText(Formatter.formatString(pro.getDescription(), 60));
        
        // A recycled row may still carry a previous project's indentation; resetting to zero first
        // matters for top-level projects, where the walk below changes nothing.
        resetPadding(holder);
        
        // Example: a project two levels deep gets left padding 10 from the first step and 20 from
        // the second, after which its top-level ancestor stops the walk.
        identRowForSubProjects(pro, holder, 0);
        
        return row;
    }

    /**
     * Adds 10 pixels of left padding per ancestor step, recursing with the name view's new
     * padding. It stops at a null project, a null parent id, or a parent id of -1 or below. A
     * parent missing from the list comes back null and ends the walk early.
     */
    private void identRowForSubProjects(Project _project, ViewHolder _holder, int _paddingLeft)
    {
        if (_project != null && _project.getParentId() != null && _project.getParentId() > -1)
        {
            identView(_holder.projectname, _paddingLeft);
            identView(_holder.projectdescription, _paddingLeft);
            
            identRowForSubProjects(getProjectById(_project.getParentId()), _holder, _holder.projectname.getPaddingLeft());
        }
    }


    /**
     * Linear scan of the list that returns the first project whose id equals the given one, or
     * null when none does.
     */
    private Project getProjectById(int _id)
    {
       Project returnValue = null;
       for (Project item : list)
       {
           if (item.getId().equals(_id))
           {
               returnValue = item;
               break;
           }
       }
       
       return returnValue;
    }

    private void identView(View _view, int _paddingLeft)
    {
        _view.setPadding(_paddingLeft + 10, _view.getPaddingTop(), _view.getPaddingRight(), _view.getPaddingBottom());
    }

    private void resetPadding(ViewHolder _holder)
    {
        resetPadding(_holder.projectname);
        resetPadding(_holder.projectdescription);

    }

    private void resetPadding(View _view)
    {
        _view.setPadding(0, _view.getPaddingTop(), _view.getPaddingRight(), _view.getPaddingBottom());
    }

    private static class ViewHolder
    {
        protected TextView projectname;
        protected TextView projectdescription;
        protected ImageButton ticketlistbutton;
        protected ImageButton ticketcreatebutton;
    }
}
