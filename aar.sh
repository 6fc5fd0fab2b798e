set -e
mkdir -p target/classes
S= P=
for a in "$@"; do
  d=target/$(basename "$a")
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -path "*/values*/*.xml" -exec sed -i "s/<id name=/<item type=\"id\" name=/" {} +
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -J target -F target/res.apk --extra-packages "${P#:}"
javac -nowarn -d target/classes $(find target -name R.java)
