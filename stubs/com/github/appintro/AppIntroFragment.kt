/*
 * Stand-in for the AppIntro library's AppIntroFragment (not served to this build): a slide that
 * shows a title, a description, an image and a background colour.
 */
package com.github.appintro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenveno.carwebguru.R

class AppIntroFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_intro, container, false)
        val args = requireArguments()
        view.findViewById<TextView>(R.id.introTitle)?.text = args.getCharSequence("title")
        view.findViewById<TextView>(R.id.introDescription)?.text = args.getCharSequence("description")
        if (args.getInt("imageDrawable") != 0) view.findViewById<ImageView>(R.id.introImage)?.setImageResource(args.getInt("imageDrawable"))
        view.setBackgroundColor(args.getInt("backgroundColor"))
        return view
    }

    companion object {
        /**
         * Takes only title, description, image and background colour; the library's newInstance
         * also accepts text colours, fonts and a background drawable, which this stub lacks.
         */
        @JvmStatic
        fun newInstance(
            title: CharSequence? = null,
            description: CharSequence? = null,
            imageDrawable: Int = 0,
            backgroundColor: Int = 0
        ): AppIntroFragment {
            val fragment = AppIntroFragment()
            fragment.arguments = Bundle().apply {
                putCharSequence("title", title)
                putCharSequence("description", description)
                putInt("imageDrawable", imageDrawable)
                putInt("backgroundColor", backgroundColor)
            }
            return fragment
        }
    }
}
