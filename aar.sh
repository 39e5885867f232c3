# Unpacks the AARs that Maven copied to target/aar, runs aapt over the app's and their resources,
# and compiles the R classes it makes into target/classes (the first commit's R files stay out of the build).
set -e
# Resource ids are inlined into the classes that use them, so every build compiles from scratch.
rm -rf target/classes
mkdir -p target/generated-sources/r target/classes
S=""; P=""; A=""
for f in target/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $f -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d target/classes
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; find $d/res -name "*.xml" -path "*values*" -exec sed -i -E "s/<id name=\"([^\"]*)\"[^>]*\/>/<item type=\"id\" name=\"\1\"\/>/g;/<attr name=\"android:lStar\"\/>/d" {} +; fi
  # Library assets (e.g. libphonenumber's metadata, which the country picker reads) go into the app's.
  [ -d $d/assets ] && A="$A -A $d/assets"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && P="$P:$pkg"
done
rm -rf target/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets$A -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages tw.com.meldarix.commonlibrary:tw.com.braretia:tw.com.meldarix.wghserieslibrary$P \
  -J target/generated-sources/r -F target/resources.ap_
# android:lStar (API 31) is not in Debian's framework-res: core's ColorStateListItem keeps its own lStar attr,
# and the android_lStar index points at it, so core reads "not set" as it does before API 31.
sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' $(grep -rl ColorStateListItem_lStar target/generated-sources/r)
javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)
