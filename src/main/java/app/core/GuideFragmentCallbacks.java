package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import d.k.a.i_2;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.tools.guide.Guide;

/**
 * Every override forwards to super. Only two of them add behavior, both asking Guide whether to
 * act for the fragment or its host.
 */
public class GuideFragmentCallbacks extends i_2.a {
    @Override
    public void a(i_2 fm, Fragment f, Bundle savedInstanceState) {
        super.a(fm, f, savedInstanceState);

    }

    @Override
    public void b(i_2 fm, Fragment f, Bundle savedInstanceState) {
        super.b(fm, f, savedInstanceState);

    }

    @Override
    public void c(i_2 fm, Fragment f) {
        super.c(fm, f);

    }

    @Override
    public void d(i_2 fm, Fragment f) {
        super.d(fm, f);

    }

    @Override
    public void e(i_2 fm, Fragment f) {
        super.e(fm, f);

        // The guide check runs for every fragment in this callback, regardless of the host type.
        Guide.getInstance().checkForHandlingGuide(f);
    }

    @Override
    public void f(i_2 fm, Fragment f) {
        super.f(fm, f);

    }

    @Override
    public void g(i_2 fm, Fragment f) {
        super.g(fm, f);

    }

    @Override
    public void a(i_2 fm, Fragment f, Context context) {
        super.a(fm, f, context);

    }

    @Override
    public void b(i_2 fm, Fragment f) {
        super.b(fm, f);
        // The check is passed the host, not the fragment, and only when the host is MainActivity2.
        if (f.g() instanceof MainActivity2)
            Guide.getInstance().checkForHandlingGuide(f.g());
    }

    @Override
    public void d(i_2 fm, Fragment f, Bundle savedInstanceState) {
        super.d(fm, f, savedInstanceState);

    }

    @Override
    public void a(i_2 fm, Fragment f) {
        super.a(fm, f);

    }

    @Override
    public void a(i_2 fm, Fragment f, View v, Bundle savedInstanceState) {
        super.a(fm, f, v, savedInstanceState);

    }
}
