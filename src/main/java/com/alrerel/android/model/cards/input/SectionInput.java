/*
 * Builds a repeatable group of inputs. Each section is a fresh copy of the template list inputs.
 * The user can add sections with a button and remove any section but the first by tapping its
 * header's right-hand drawable. The live copies are kept in sections, one list per section, and
 * each header is tagged with its list so removal finds it. getView rebuilds from a submitted
 * response or from persisted sections, or starts with one section. getResponse walks sections in
 * order, nests every child's response in SectionResponse objects and gives up at the first invalid
 * child.
 */
package com.alrerel.android.model.cards.input;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrerel.android.R;
import com.alrerel.android.model.CardResponse;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.serializer.CardInputDeserializer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SectionInput extends CardInput {
    public List<CardInput> inputs;
    public List<List<CardInput>> sections;
    public String repeatButtonText;

    public SectionInput(String title) {
        this.title = title;
    }

    /**
     * Returns no view; this input is rendered through the overload that also receives an
     * Attachment.
     */
    @Override
    public View getView(Context context, ViewGroup viewGroup, CardResponse.Response inputsResponse) {
        return null;
    }

    @Override
    public View getView(final Context context, ViewGroup viewGroup, CardResponse.Response inputsResponse, final Attachment mAttachment) {
        dbAttachment = mAttachment;
        View view = LayoutInflater.from(context).inflate(R.layout.card_section_view, viewGroup, false);
        view.setTag(this);
        final LinearLayout sectionListContainer = (LinearLayout) view.findViewById(R.id.section_container);
        Button addSection = (Button) view.findViewById(R.id.add_section);
        if (!TextUtils.isEmpty(repeatButtonText)) {
            addSection.setText(repeatButtonText);
        }
        addSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSection(context, mAttachment, sectionListContainer, null, null, false);
            }
        });

        // A submitted response rebuilds one section per nested SectionResponse and hides the add
        // button; nested responses of other types are skipped.
        if (inputsResponse != null && inputsResponse instanceof CardResponse.SectionResponse) {
            CardResponse.SectionResponse response = (CardResponse.SectionResponse) inputsResponse;
            if (response.sectionResponse != null) {
                for (CardResponse.Response sectionResponse: response.sectionResponse) {
                    if (sectionResponse instanceof CardResponse.SectionResponse) {
                        CardResponse.SectionResponse sectionResponseItem = (CardResponse.SectionResponse) sectionResponse;
                        addSection(context, mAttachment, sectionListContainer, sectionResponseItem, null, false);
                    }
                }
                addSection.setVisibility(View.GONE);
            }
        } else if (sections != null) {
            for(int i = 0; i < sections.size(); i++) {
                List<CardInput> persistedSection = sections.get(i);
                addSection(context, mAttachment, sectionListContainer, null, persistedSection, i == 0);
            }
        } else {
            // With nothing to restore, a single first section is shown, and it cannot be removed.
            addSection(context, mAttachment, sectionListContainer, null, null, true);
        }
        inputView = new WeakReference<>(view);
        return view;
    }

    private void addSection(final Context context, Attachment mAttachment, final LinearLayout sectionListContainer, CardResponse.SectionResponse inputResponse, List<CardInput> persistedSection, boolean isFirst) {
        final LinearLayout sectionContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.simple_section_container, sectionListContainer, false);
        final TextView title = (TextView) sectionContainer.findViewById(R.id.section_header);
        setTitle(title);

        // The first section loses its header drawables, so it has no remove icon to tap.
        if (isFirst) {
            title.setCompoundDrawables(null, null, null, null);
        }
        sectionListContainer.addView(sectionContainer);

        if (persistedSection != null) {
            for(CardInput input : persistedSection) {
                input.parent = this;
                // Child positions are 1-based: the input at position 2 reads
                // inputResponse.sectionResponse.get(1).
                View sectionView = input.getView(context,
                        sectionContainer,
                        inputResponse == null ? null : inputResponse.sectionResponse.get(input.position - 1),
                        mAttachment);
                sectionContainer.addView(sectionView);
                // Tags the header with the persisted list itself, so the remove gesture takes this
                // list out of sections.
                title.setTag(persistedSection);
            }
        } else {
            if (inputs != null) {
                List<CardInput> section = new ArrayList<>(inputs.size());
                for (CardInput input : inputs) {
                    // A Gson round trip through JSON makes a deep copy, so each section gets its
                    // own input objects and state instead of sharing the template's.
                    CardInput clone = CardInputDeserializer.gson.fromJson(CardInputDeserializer.gson.toJson(input), CardInput.class);
                    clone.parent = this;
                    View sectionView = clone.getView(context,
                            sectionContainer,
                            inputResponse == null ? null : inputResponse.sectionResponse.get(input.position - 1),
                            mAttachment);
                    sectionContainer.addView(sectionView);
                    section.add(clone);
                }
                // sections is created on first use; appending here is what makes a new section
                // part of getResponse.
                if (sections == null) {
                    sections = new ArrayList<>();
                }
                sections.add(section);
                title.setTag(section);
            }
        }

        // A submitted section hides the remove drawable and disables the list container; an open
        // section other than the first gets the remove gesture.
        if (inputResponse != null) {
            title.setCompoundDrawables(null, null, null, null);
            sectionListContainer.setEnabled(false);
        } else {
            if (!isFirst) {
                title.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A tap on the right-hand drawable removes this section
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            // An x at or beyond width minus the total right padding lands on the
                            // right-hand drawable; with width 400 and 48 px of right padding, x
                            // from 352 upward counts.
                            if(event.getX() >= (title.getWidth() - title.getTotalPaddingRight())) {
                                List<CardInput> section = (List<CardInput>) v.getTag();
                                sections.remove(section);
                                sectionListContainer.removeView(sectionContainer);
                            }
                        }
                        // Returning true consumes every touch on the header, including those
                        // outside the drawable.
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public CardResponse.Response getResponse() {
        // The view is held weakly; if it is gone, context stays null and validation failures
        // return null without a toast.
        View view = inputView.get();
        Context context = null;
        if (view != null) {
            context = view.getContext();
        }

        CardResponse.SectionResponse response = new CardResponse.SectionResponse(title, uuid, type, position);

        // Each per-section response gets the 0-based section index i in place of a position.
        for(int i = 0; i < sections.size(); i++) {
            List<CardInput> section = sections.get(i);
            CardResponse.SectionResponse sectionResponse = new CardResponse.SectionResponse(null, null, type, i);

            for (CardInput child : section) {
                CardResponse.Response childResponse = child.getResponse();
                sectionResponse.addResponse(child.getResponse());
                // A null response or one carrying an errorMessage stops the whole walk and returns
                // null, so no partial result is sent. The toast shows that message, or the
                // validation string formatted with the child's title.
                if (childResponse == null || childResponse.errorMessage != null) {
                    if (context != null) {
                        if (childResponse != null) {
                            Toast.makeText(context, childResponse.errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, String.format(context.getString(R.string.card_input_validation), child.title), Toast.LENGTH_LONG).show();
                        }
                    }
                    return null;
                }
            }
            response.addResponse(sectionResponse);
        }
        return response;
    }
}
