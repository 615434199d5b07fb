#!/usr/bin/env bash
# Unpacks the Android libraries (AARs, the apklib) that Maven copied to target/libs, puts their classes in
# target/classes and runs Debian's aapt over the app's and their resources: R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/classes $T/generated-sources/r
res=() pkgs=()
for lib in $T/libs/*.aar; do
  dir=${lib%.aar}
  [ -d "$dir" ] || unzip -qo "$lib" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for lib in $T/libs/*.apklib; do
  dir=$T/libs/viewpagerindicator
  if [ ! -d "$dir" ]; then
    unzip -qo "$lib" -d "$dir"
    # its IcsLinearLayout overrides a method that the framework later made public
    sed -i 's/private boolean hasDividerBeforeChildAt/public boolean hasDividerBeforeChildAt/' \
      "$dir/src/com/viewpagerindicator/IcsLinearLayout.java"
    # the app spaces the walkthrough's page icons with setIconMargin, which this version lacks
    sed -i -e 's/^    public void notifyDataSetChanged() {/    private int mIconMargin;\n\n    public void setIconMargin(int margin) {\n        mIconMargin = margin;\n    }\n\n&/' \
      -e 's/^\( *\)mIconsLayout.addView(view);/&\n\1((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(mIconMargin, 0, mIconMargin, 0);/' \
      -e 's/^import android.widget.ImageView;/&\nimport android.widget.LinearLayout;/' \
      "$dir/src/com/viewpagerindicator/IconPageIndicator.java"
  fi
  res+=(-S "$dir/res")
  pkgs+=(com.viewpagerindicator)
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
