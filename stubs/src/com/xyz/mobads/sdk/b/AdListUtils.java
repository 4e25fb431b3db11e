// Part of the SWL ad SDK stand-in (com.xyz.mobads.sdk.b): the list picker that the app calls. It works for real:
// pick(list, n) gives n entries of the list (all of them when it holds fewer) in random order, each at most once.
package com.xyz.mobads.sdk.b;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdListUtils {

    public static <T> List<T> pick(List<T> list, int count) {
        List<T> picked = new ArrayList<>();
        if (list == null || count <= 0) {
            return picked;
        }
        picked.addAll(list);
        Collections.shuffle(picked);
        return picked.size() > count ? new ArrayList<>(picked.subList(0, count)) : picked;
    }
}
