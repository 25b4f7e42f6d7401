/*
 * Shows the first date found by OCR and offers three actions: view it in the calendar, create a
 * calendar event starting at that date, and copy it, each logging a Statistics event. setData
 * stores the date string in mDateString, and all three actions read that field rather than the
 * text view, so they act on the last date passed to setData.
 */
package com.xiaomi.lens.ocr;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.lens.R;
import com.xiaomi.lens.Statistics;
import com.xiaomi.lens.resultbaike.LensJsonBean;
import com.xiaomi.lens.utils.SystemTools;
import com.xiaomi.lens.view.TextCustomButton;

import java.util.Date;

public class OcrcalendarView extends OcrBaseView implements View.OnClickListener {
    private TextView mContent;
    /**
     * Raw first date from the last setData call; null until then.
     */
    private String mDateString;

    public OcrcalendarView(Context context) {
        super(context, R.id.stub_dates);
        initView();
    }

    @Override
    protected void initView() {
        // 查看日历
        ((TextCustomButton) findViewById(R.id.open_calendar)).setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                SystemTools.openCalender(getContext(), mDateString);
                Statistics.event("OcrDateCalendar");
            }
        });
        // 新建日程
        ((TextCustomButton) findViewById(R.id.new_schedule)).setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                newSchedule();
                Statistics.event("OcrDateEvent");
            }
        });
        // 复制
        ((TextCustomButton) findViewById(R.id.copy_text)).setClickCallback(new TextCustomButton.ClickCallback() {
            @Override
            public void click() {
                copy();
                Statistics.event("OcrDateCopy");
            }
        });

        mContent = (TextView) findViewById(R.id.phone_text);
    }

    public void setData(LensJsonBean.OcrBean ocrBean) {
        // The bean must carry at least one date; only the first is used.
        mDateString = ocrBean.getDates()[0];
        mContent.setText(mDateString);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    String textForCopy() {
        // Falls back to an empty string before any date is set.
        return mDateString!=null?mDateString : "";
    }

    /**
     * 新建日程
     */
    private void newSchedule() {
        // An unparseable date ends the action silently, with no toast and no calendar screen.
        Date date = SystemTools.parseDate(mDateString);
        if (date == null) {
            return;
        }
        // The insert intent opens a new-event screen with the parsed date, in epoch milliseconds,
        // as the begin time.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());
        Context context = getContext();
        // Without an app that handles the insert, startActivity would throw, so a toast is shown
        // instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "未找到日历服务。", Toast.LENGTH_SHORT).show();
        }
    }
}
