/*
 * Updates a progress bar and an info line for one on-demand item. The values come from the
 * position and duration the application object returns for the item's id. Progress and remaining
 * time are computed on the calling thread, then a posted Runnable applies them, changing the bar
 * and text only when they differ. Two helpers format seconds into localized hour and minute text.
 */
package com.bratebex.listen.utils;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.renvolia.framework.player.OnDemandInfo;

public class OnDemandProgress {
    public static void setOnDemandProgress(final TextView txtInfo, final ProgressBar prgListen, AudibleOnDemandItem audible){

        final int progress;
        final int position;
        final int duration;

        OnDemandInfo onDemandInfo = ListenMainApplication.getInstance().getOnDemandInfo(String.valueOf(audible.id));
        // Missing info, or a duration of zero or less, falls back to all zeros, which also selects
        // the full-length text below. The check also keeps the division from dividing by zero.
        if(onDemandInfo != null && onDemandInfo.duration > 0) {
            // Integer percent, rounded down, with 98 or more shown as 100; e.g. position 59000 of
            // 60000 gives 98, shown as 100.
            int progressTmp = onDemandInfo.position * 100 / onDemandInfo.duration;
            progress = progressTmp >= 98 ? 100 : progressTmp;
            position = onDemandInfo.position;
            duration = onDemandInfo.duration;
        }
        else{
            progress = 0;
            position = 0;
            duration = 0;
        }

        // The final locals are captured by the Runnable. Posting to the view queues the update on
        // that view's UI thread.
        prgListen.post(new Runnable() {
            public void run() {
                if(prgListen.getProgress() != progress) {
                    prgListen.setProgress(progress);
                }

                StringBuilder sb = new StringBuilder();
                sb.append(audible.getPubDate());
                sb.append(" • ");
                // A zero position means playback has not started, so the item's own total length
                // is shown instead of the time left.
                if(position == 0)
                {
                    sb.append(getDurationHoursMins(audible.getDuration()));
                }
                else
                {
                    // The remaining time is divided by 1000 to get seconds for the helper; e.g.
                    // 3600000 - 1500000 gives 2100 seconds, shown as 35 minutes left.
                    int timeLeft = (duration - position) / 1000;
                    sb.append(getTimeLeftHoursMins(timeLeft));
                }

                String text = sb.toString();
                if(!text.equals(txtInfo.getText().toString()))
                {
                    txtInfo.setText(text);
                }

                // Visibility is reset on every run, and the bar is hidden for expired items.
                prgListen.setVisibility(audible.isExpired() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Takes seconds. Anything under 60 reads as one minute, and whole hours leave out the minutes.
     * For example, 3720 seconds is 62 minutes, which takes the hours == 1 branch and gives 1 hour
     * 2 minutes left.
     */
    private static String getTimeLeftHoursMins(int timeLeft)
    {
        ListenMainApplication app = ListenMainApplication.getInstance();
        int minutes = timeLeft / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        if(timeLeft < 60)
        {
            return String.format("1 %s %s", app.getLanguageString("time_minute"), app.getLanguageString("time_left"));
        }
        else if (minutes == 0)
        {
            if(hours == 1) {
                return String.format("%d %s %s", hours, app.getLanguageString("time_hour"), app.getLanguageString("time_left"));
            }
            else {
                return String.format("%d %s %s", hours, app.getLanguageString("time_hours"), app.getLanguageString("time_left"));
            }
        }
        else if (hours == 0)
        {
            if(minutes == 1) {
                return String.format("1 %s %s", app.getLanguageString("time_minute"), app.getLanguageString("time_left"));
            }
            return String.format("%d %s %s", minutes, app.getLanguageString("time_minutes"), app.getLanguageString("time_left"));
        }
        else if (hours == 1)
        {
            if(minutes == 1) {
                return String.format("1 %s 1 %s %s", app.getLanguageString("time_hour"), app.getLanguageString("time_minute"), app.getLanguageString("time_left"));
            }
            return String.format("%d %s %d %s %s", hours, app.getLanguageString("time_hour"), minutes, app.getLanguageString("time_minutes"), app.getLanguageString("time_left"));
        }

        return String.format("%d %s %d %s %s", hours, app.getLanguageString("time_hours"), minutes, app.getLanguageString("time_minutes"), app.getLanguageString("time_left"));
    }

    /**
     * Same branching as getTimeLeftHoursMins but without the trailing left label; e.g. 7200
     * seconds gives 2 with the plural hour label.
     */
    private static String getDurationHoursMins(int duration)
    {
        ListenMainApplication app = ListenMainApplication.getInstance();

        int minutes = duration / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        if(duration < 60)
        {
            return String.format("1 %s", app.getLanguageString("time_minute"));
        }
        if (minutes == 0)
        {
            if(hours == 1) {
                return String.format("%d %s", hours, app.getLanguageString("time_hour"));
            }
            else {
                return String.format("%d %s", hours, app.getLanguageString("time_hours"));
            }
        }
        else if (hours == 0)
        {
            if(minutes == 1) {
                return String.format("1 %s", app.getLanguageString("time_minute"));
            }
            return String.format("%d %s", minutes, app.getLanguageString("time_minutes"));
        }
        else if (hours == 1)
        {
            if(minutes == 1) {
                return String.format("1 %s 1 %s", app.getLanguageString("time_hour"), app.getLanguageString("time_minute"));
            }
            return String.format("%d %s %d %s", hours, app.getLanguageString("time_hour"), minutes, app.getLanguageString("time_minutes"));
        }

        return String.format("%d %s %d %s", hours, app.getLanguageString("time_hours"), minutes, app.getLanguageString("time_minutes"));
    }
}
