/*
 * Supplies the fragments for a step-by-step pager whose page count and page order are fixed by an
 * integer type given at construction. The constructor maps the type to a page count and getCount
 * reports it. getItem hands each position to createFragment, which maps the same type and position
 * to a new fragment and records it in currentFragment. The two switches have to agree: a type with
 * a count but no matching position case gets a blank Fragment for that page.
 */
package app.addpoint.ui;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.addpoint.metadata.AddPointStep1Fragment;
import app.addpoint.metadata.AddPointStep2Fragment;
import app.addpoint.metadata.AddPointStep3Fragment;
import app.addpoint.metadata.MetadataStepFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Stays 0 for any type not listed, so the pager shows no pages for it.
     */
    public int fragmentAmount = 0;
    public final int type;
    /**
     * Overwritten on every createFragment call, so it holds the page the pager most recently asked
     * getItem for.
     */
    public Fragment currentFragment;

    public TabPagerAdapter(FragmentManager fm, int type) {
        super(fm);
        this.type = type;
        // Each count equals the number of position cases in createFragment. For example, types 1
        // and 5 have four pages and types 10 and 11 have one.
        switch (type) {
            case 1:
            case 5:
                fragmentAmount = 4;
                break;
            case 2:
            case 8:
            case 9:
                fragmentAmount = 2;
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 12:
                fragmentAmount = 3;
                break;
            case 10:
            case 11:
                fragmentAmount = 1;
                break;
            default:
                break;
        }
    }

    @Override
    public int getCount() {
        return fragmentAmount;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment instance on every call; the pager decides when to call it.
        return createFragment(this.type, position);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public final Fragment createFragment(int type, int position) {
        // A plain Fragment is the result for an unknown type or for a position outside the type's
        // cases.
        currentFragment = new Fragment();
        switch (type) {
            // Types 1 and 5 run the full sequence with step numbers descending: the metadata step,
            // then step 3, step 2 and step 1 for positions 0 to 3.
            case 1:
            case 5:
                switch (position) {
                    case 0:
                        currentFragment = new MetadataStepFragment();
                        break;
                    case 1:
                        currentFragment = new AddPointStep3Fragment();
                        break;
                    case 2:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                    case 3:
                        currentFragment = new AddPointStep1Fragment();
                        break;
                }
                break;
            // Type 2 skips the metadata step. Types 8 and 9 skip steps 1 and 3, type 12 skips step 3.
            case 2:
                switch (position) {
                    case 0:
                        currentFragment = new AddPointStep3Fragment();
                        break;
                    case 1:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                }
                break;
            // These types get the same first three pages as types 1 and 5, without the final step
            // 1 page.
            case 3:
            case 4:
            case 6:
            case 7:
                switch (position) {
                    case 0:
                        currentFragment = new MetadataStepFragment();
                        break;
                    case 1:
                        currentFragment = new AddPointStep3Fragment();
                        break;
                    case 2:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                }
                break;
            case 8:
            case 9:
                switch (position) {
                    case 0:
                        currentFragment = new MetadataStepFragment();
                        break;
                    case 1:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                }
                break;
            // Single-page types: 10 shows only step 2 and 11 only the metadata step.
            case 10:
                switch (position) {
                    case 0:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                }
                break;
            case 11:
                switch (position) {
                    case 0:
                        currentFragment = new MetadataStepFragment();
                        break;
                }
                break;
            // Type 12 puts step 1 at position 2, so its pages are the metadata step, step 2 and
            // step 1.
            case 12:
                switch (position) {
                    case 0:
                        currentFragment = new MetadataStepFragment();
                        break;
                    case 1:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                    case 2:
                        currentFragment = new AddPointStep1Fragment();
                        break;
                }
                break;
            default:
                break;
        }
        return currentFragment;
    }

}
