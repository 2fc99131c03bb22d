package com.torvalor.goneflud.f;

public interface CategoryListener {
    // position is the 0-based index of the chosen category.
    void onCategorySelected(int position);
}
