/*
 * Builds a seven-slide introduction wizard on top of AppIntro. Four slides come from
 * FragmentWelcomeCommon and three from AppIntroFragment with string, drawable and color resources.
 * Slides appear in the order addSlide is called. Each addition sits in its own try block, so a
 * slide that throws is logged and left out while the rest still show. Pressing done or skip closes
 * the activity.
 */
package com.zenveno.carwebguru.welcome

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro
import com.github.appintro.AppIntroFragment
import com.zenveno.carwebguru.R
import kc.FragmentWelcomeCommon
import pe.Log
import y8.Colors

class WelcomeActivity : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The base onCreate runs first so AppIntro's own setup is done before any slide is added.
        super.onCreate(savedInstanceState)

        // Wizard mode shows a back button where the skip button would be.
        setWizardMode(true)

        try {
            addSlide(FragmentWelcomeCommon.newInstance(0))
        } catch (e: Exception) {
            Log.log("Can not add frame 1: ${e.message}")
        }

        try {
            // The argument is not the position: newInstance(4) builds the second slide, and the
            // log messages count by position.
            addSlide(FragmentWelcomeCommon.newInstance(4))
        } catch (e: Exception) {
            Log.log("Can not add frame 2: ${e.message}")
        }

        try {
            addSlide(FragmentWelcomeCommon.newInstance(1))
        } catch (e: Exception) {
            Log.log("Can not add frame 3: ${e.message}")
        }

        try {
            addSlide(FragmentWelcomeCommon.newInstance(2))
        } catch (e: Exception) {
            Log.log("Can not add frame 4: ${e.message}")
        }

        try {
            // A color index past the end of Colors.colors throws inside this try, so only this
            // slide is dropped.
            addSlide(
                AppIntroFragment.newInstance(
                    title = getString(R.string.wizard_buttons),
                    description = getString(R.string.wizard_buttons_description),
                    imageDrawable = R.drawable.wizard_buttons,
                    backgroundColor = Colors.colors[2]
                )
            )
        } catch (e: Exception) {
            Log.log("Can not add frame 5: ${e.message}")
        }

        try {
            addSlide(
                AppIntroFragment.newInstance(
                    title = getString(R.string.wizard_tools),
                    description = getString(R.string.wizard_tools_description),
                    imageDrawable = R.drawable.wizard_tools,
                    backgroundColor = Colors.colors[4]
                )
            )
        } catch (e: Exception) {
            Log.log("Can not add frame 6: ${e.message}")
        }

        try {
            addSlide(
                AppIntroFragment.newInstance(
                    title = getString(R.string.wizard_complete_title),
                    description = getString(R.string.wizard_complete_description),
                    imageDrawable = R.drawable.wizard_complete,
                    backgroundColor = Colors.colors[1]
                )
            )
        } catch (e: Exception) {
            Log.log("Can not add frame 7: ${e.message}")
        }
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        // The base handler runs before finish, and finish then ends the activity.
        finish()
    }

    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        finish()
    }
}
