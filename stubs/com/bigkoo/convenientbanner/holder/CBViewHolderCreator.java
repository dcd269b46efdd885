/*
 * Stand-in for the ConvenientBanner library (not served by any registry): a small replacement
 * written from the app's callers. Makes one Holder per banner page.
 */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<H> {
    H createHolder();
}
