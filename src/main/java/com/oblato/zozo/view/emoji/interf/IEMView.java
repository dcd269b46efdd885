/*
 * Callbacks from an emotion panel: item shown, item clicked, page changed.
 */
package com.oblato.zozo.view.emoji.interf;

import com.oblato.zozo.view.emoji.Emotion;

public interface IEMView {
  public void onItemDisplay(Emotion emotion);

  public void onItemClick(Emotion emotion);

  public void onPageChangeTo(int position);
}
