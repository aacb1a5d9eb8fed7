/*
 * Lists the questionnaire answers stored for one booking, each row showing the question and the
 * answer on two lines, in the question's display order. When there are no answers, the empty text
 * view shows instead. The booking must be set through setBooking before the view is created,
 * because answers are read only once, in onCreateView.
 */
package com.velmeren.UI.Modules.Booking.Questionnaire;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.ArrayList;
import java.util.List;

public class CustomerAnswersPopupFragment extends PopupFragment {
    private DBBooking mBooking;

    public void setBooking(DBBooking booking) {
        mBooking = booking;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_answers_popup, container, false);
        ListView listView = view.findViewById(R.id.list_view);
        listView.setEmptyView(view.findViewById(R.id.empty_text_view));
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, loadAnswers()));
        return view;
    }

    private List<String> loadAnswers() {
        List<String> rows = new ArrayList<>();
        // Without a booking or its oneServiceUId no query runs, and the empty view appears.
        if (mBooking == null || mBooking.oneServiceUId == null) {
            return rows;
        }

        // Matches the Booking question group and the booking's oneServiceUId with bound arguments;
        // deleted answers are skipped, and the inner join drops answers whose question row is
        // missing.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
                "SELECT DBQuestionnaireQuestion.question, DBQuestionnaireQuestionAnswer.answer"
                        + " FROM DBQuestionnaireQuestionAnswer"
                        + " INNER JOIN DBQuestionnaireQuestion ON DBQuestionnaireQuestion.id = DBQuestionnaireQuestionAnswer.questionId"
                        + " WHERE DBQuestionnaireQuestionAnswer.isDeleted = 0 AND DBQuestionnaireQuestionAnswer.groupId = ?"
                        + " AND DBQuestionnaireQuestionAnswer.entityUId = ?"
                        + " ORDER BY DBQuestionnaireQuestion.displayOrder",
                new String[]{String.valueOf(DBQuestionnaireQuestion.Group.Booking.getId()), mBooking.oneServiceUId});
        try {
            while (cursor.moveToNext()) {
                String answer = cursor.getString(1);
                // Column 0 is the question and column 1 the answer; a null answer leaves the
                // second line empty.
                rows.add(String.format("%s\n%s", cursor.getString(0), answer == null ? "" : answer));
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        return rows;
    }
}
