/*
 * Shows survey questions as a list in which each question lists its answers as tappable rows and
 * highlights the ones already chosen. Taps go to the OnAnswerClickListener given at construction,
 * along with the question and the answer id, and setItems replaces the questions shown.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnomex.conference.model.Answer;
import com.talnomex.conference.model.Survey;
import com.talnomex.iotglobal.R;

import java.util.ArrayList;
import java.util.List;

public class SurveyQuestionsAdapter extends BaseAdapter {

    Context context;
    LayoutInflater mInflater;
    List<Survey> items = new ArrayList<Survey>();

    OnAnswerClickListener onAnswerClickListener;

    public SurveyQuestionsAdapter(Context context, OnAnswerClickListener onAnswerClickListener) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.onAnswerClickListener = onAnswerClickListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Survey item = items.get(position);
        // Every call inflates a fresh row, so the answer rows that setItem adds never pile up on a
        // recycled view.
        convertView = inflateAndSetItem(convertView, item, position);

        return convertView;
    }

    private View inflateAndSetItem(View convertView, Survey item, int position) {
        View view = mInflater
                .inflate(R.layout.element_survey_question, null);
        view.setTag(false);
        setItem(view, item, position);
        return view;
    }

    private void setItem(View convertView, final Survey item, final int position) {
        // Only type 4 is filled in; a question of any other type gets the bare layout with no text
        // or answers.
        switch (item.getType()) {
            case 4:
                TextView tvQuestion = (TextView) convertView.findViewById(R.id.element_question_text);
                LinearLayout llAnswers = (LinearLayout) convertView.findViewById(R.id.layout_answers);
                // Questions are numbered from 1, so position 0 shows as question 1.
                tvQuestion.setText(String.format(context.getString(R.string.question_text), position + 1, item.getQuestionText()));
                for (final Answer answer : item.getAnswers()) {
                    View answerLayout = mInflater
                            .inflate(R.layout.element_survey_answer, null);

                    TextView tvAnswer = (TextView) answerLayout.findViewById(R.id.tv_answer_text);
                    tvAnswer.setText(answer.getText());

                    answerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With a null listener the tap does nothing.
                            if (onAnswerClickListener != null) {
                                onAnswerClickListener.onAnswerClick(item, answer.getId());

                            }
                        }
                    });
                    // highlight the answers already given to this question
                    for (String ans : item.getQuestionAnswer()) {
                        // Empty entries are skipped because Integer.decode throws on them; decode
                        // also accepts hex and octal forms such as 0x1A.
                        if (ans.length() > 0 && Integer.decode(ans) == answer.getId()) {
                            tvAnswer.setBackgroundResource(R.color.answer_correct);
                        }
                    }

                    llAnswers.addView(answerLayout);
                }
                break;
            default:
                break;
        }

    }

    public void setItems(List<Survey> items) {
        // Copies the given questions into this adapter's own list, so later changes to the
        // caller's list do not show until setItems is called again.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
