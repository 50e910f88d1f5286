#!/usr/bin/env bash
# Android's resource step for the Maven build (run by exec-maven-plugin, from the project root):
# unpacks the aar libraries that maven-dependency-plugin copied to target/aar, puts their classes
# into target/classes, compiles the app's res/ with theirs through aapt into R.java and a resource
# apk, tells Robolectric where they are, and makes the self-signed certificate that stubs/ uses.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/stubs"
res=()
paquetes=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if compgen -G "$d/res/*" > /dev/null; then
    # This aapt rejects <id name="x"/>; <item name="x" type="id"/> says the same.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
    paquetes+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
  -J "$t/generated-sources/r" -F "$t/recursos.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/recursos.apk
android_custom_package=cl.lormenex.rolalive
FIN
# Self-signed certificate for the servers' names (stubs/hosts), the key of stubs/Servidor.java and
# the trust store of the tests and of stubs/arrancar.
[ -f "$t/stubs/almacen.p12" ] || keytool -genkeypair -keystore "$t/stubs/almacen.p12" -storetype PKCS12 \
  -storepass rolalive -alias servidor -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=canal.example" -ext "SAN=dns:canal.example,dns:avisos.example,dns:actualizaciones.example" 2> /dev/null
