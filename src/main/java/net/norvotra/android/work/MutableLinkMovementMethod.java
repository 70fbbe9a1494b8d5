package net.norvotra.android.work;

import android.text.method.LinkMovementMethod;

/**
 * A LinkMovementMethod made per touch, so a TextView can fire a link click from one event and drop
 * the method again (HeadlineAdapter's comment rows).
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {
}
