/*
 * Builds one welcome slide for a page number. newInstance stores the number in the fragment's
 * arguments, and onCreateView reads it back, forms the base name welcome_page_N and looks up the
 * title string, text string and drawable by that name at run time through getIdentifier. Adding a
 * page therefore needs only resources named to the pattern. Every slide gets the first Colors
 * entry as its background.
 */
package kc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenveno.carwebguru.R;

/**
 * A welcome slide: the title, text and image of one page, from the resources
 * welcome_page_N_title, welcome_page_N_text and drawable welcome_page_N.
 */
public class FragmentWelcomeCommon extends Fragment {

    public static FragmentWelcomeCommon newInstance(int page) {
        FragmentWelcomeCommon fragment = new FragmentWelcomeCommon();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        // requireArguments throws if the fragment was built without arguments, and a missing page
        // key reads as 0.
        String name = "welcome_page_" + requireArguments().getInt("page");
        String pkg = requireContext().getPackageName();
        ((TextView) view.findViewById(R.id.introTitle)).setText(getResources().getIdentifier(name + "_title", "string", pkg));
        ((TextView) view.findViewById(R.id.introDescription)).setText(getResources().getIdentifier(name + "_text", "string", pkg));
        ((ImageView) view.findViewById(R.id.introImage)).setImageResource(getResources().getIdentifier(name, "drawable", pkg));
        view.setBackgroundColor(y8.Colors.colors[0]);
        return view;
    }
}
