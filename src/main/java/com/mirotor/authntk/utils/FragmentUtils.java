/*
 * Wraps common FragmentManager operations on a container view: pushing a fragment onto the back
 * stack, popping one entry or returning to the root, and swapping the shown fragment without a
 * back stack entry. Every commit here uses commitAllowingStateLoss, so a transaction made after
 * the activity saved its state still runs but may be lost if the activity is recreated.
 */
package com.mirotor.authntk.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mirotor.authntk.R;

public class FragmentUtils {
    /**
     * Skips the push when the same instance already fills the container. The unnamed back stack
     * entry lets Back undo the replace.
     */
    public static void pushFragment(FragmentActivity activity, Fragment frag, int container, String tag) {
        FragmentManager fragManager = activity.getSupportFragmentManager();
        Fragment currentFrag = fragManager.findFragmentById(container);
        if (currentFrag != frag) {
            FragmentTransaction ft = fragManager.beginTransaction();
            ft.replace(container, frag, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    public static void pushFullContentFragment(FragmentActivity activity, Fragment frag, String tag) {
        pushFragment(activity, frag, R.id.content, tag);
    }

    /**
     * Popping the oldest entry inclusively removes every back stack entry and restores the state
     * before the first push. This call is queued, while popImmediatelyToRootFragment completes
     * before it returns.
     */
    public static void popToRootFragment(FragmentManager fragManager) {
        if (fragManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fragManager
                    .getBackStackEntryAt(0);
            fragManager.popBackStack(entry.getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static void popImmediatelyToRootFragment(FragmentManager fragManager) {
        if (fragManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fragManager
                    .getBackStackEntryAt(0);
            fragManager.popBackStackImmediate(entry.getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pops only the newest entry by its id. popFragmentImmediately does the same synchronously.
     */
    public static void popFragment(FragmentManager fragManager) {
        int count = fragManager.getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry entry = fragManager
                    .getBackStackEntryAt(count - 1);
            fragManager.popBackStack(entry.getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static void popFragmentImmediately(FragmentManager fragManager) {
        int count = fragManager.getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry entry = fragManager
                    .getBackStackEntryAt(count - 1);
            fragManager.popBackStackImmediate(entry.getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Detaching keeps the old fragment in the manager under its tag, so a later call with that tag
     * reattaches it instead of creating another. No back stack entry is added. When no fragment
     * matches the tag and creator is null, the container is left empty.
     */
    public static void switchFragment(FragmentManager fragManager, int container, String tag, FragmentCreator creator) {
        Fragment oldFrag = fragManager.findFragmentById(container);
        Fragment newFrag = fragManager.findFragmentByTag(tag);

        FragmentTransaction trans = fragManager.beginTransaction();
        if (oldFrag != null) {
            trans.detach(oldFrag);
        }
        if (newFrag == null) {
            if (creator != null) {
                trans.add(container, creator.create(), tag);
            }
        } else {
            trans.attach(newFrag);
        }
        trans.commitAllowingStateLoss();
    }

    public static void switchFragment(FragmentManager fragManager, int container, Fragment newFrag) {
        FragmentTransaction trans = fragManager.beginTransaction();
        trans.replace(container, newFrag);
        trans.commitAllowingStateLoss();
    }

    public interface FragmentCreator {
        Fragment create();
    }
}
