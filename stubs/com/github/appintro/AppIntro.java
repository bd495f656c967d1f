/*
 * Stand-in for the AppIntro library (com.github.appintro), which is not served to this build.
 * A small working replacement of just the members the app calls: the added slides are shown one
 * at a time with Skip, Next and Done; onSkipPressed and onDonePressed get the current slide.
 */
package com.github.appintro;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenveno.carwebguru.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends FragmentActivity, while the real AppIntro base class is an AppCompatActivity, and it has
 * no swiping between slides.
 */
public abstract class AppIntro extends FragmentActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private int current = 0;
    private boolean wizardMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appintro_activity);
        findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipPressed(currentSlide());
            }
        });
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current < slides.size() - 1) showSlide(current + 1);
            }
        });
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed(currentSlide());
            }
        });
    }

    // wizard mode: Skip is offered on the first slide only
    public void setWizardMode(boolean wizardMode) {
        this.wizardMode = wizardMode;
        updateButtons();
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (slides.size() == 1) showSlide(0);
        else updateButtons();
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(current);
    }

    private void showSlide(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction().replace(R.id.slideContainer, slides.get(index)).commitNow();
        updateButtons();
    }

    private void updateButtons() {
        boolean last = current >= slides.size() - 1;
        // After the first slide in wizard mode, Skip is hidden with nothing in its place; the real
        // AppIntro shows a Back button there.
        findViewById(R.id.btnSkip).setVisibility(wizardMode && current > 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnNext).setVisibility(last ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnDone).setVisibility(last ? View.VISIBLE : View.GONE);
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }

    protected void onDonePressed(Fragment currentFragment) {
    }
}
