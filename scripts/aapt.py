#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes
(androidx.test's monitor into target/test-classes), then runs Debian's aapt over the app's resources and the unpacked AARs' resources.

Writes R.java for com.melravel.app, com.melravel.floatkeyboard and every library package into
target/generated-sources/r, the resource package target/resources.ap_, and the
test_config.properties through which Robolectric finds the same resources.
Usage: aapt.py BASEDIR TARGETDIR FRAMEWORK_RES_APK"""
import io, os, re, subprocess, sys, zipfile

base, target, framework = sys.argv[1:4]
aar = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources", "r")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
res_dirs = [os.path.join(base, "src", "main", "res")]
for name in sorted(os.listdir(aar)) if os.path.isdir(aar) else []:
    if not name.endswith(".aar"):
        continue
    out = os.path.join(aar, name[:-4])
    with zipfile.ZipFile(os.path.join(aar, name)) as z:
        z.extractall(out)
        if "classes.jar" in z.namelist():
            classes = "test-classes" if ".monitor" in name else "classes"
            with zipfile.ZipFile(io.BytesIO(z.read("classes.jar"))) as c:
                c.extractall(os.path.join(target, classes),
                             [n for n in c.namelist() if not n.startswith("META-INF")])
packages = ["com.melravel.floatkeyboard"]
for lib in sorted(os.listdir(aar)) if os.path.isdir(aar) else []:
    if lib.endswith(".aar"):
        continue
    lib_manifest = os.path.join(aar, lib, "AndroidManifest.xml")
    if not os.path.isfile(lib_manifest):
        continue
    m = re.search(r'package="([^"]+)"', open(lib_manifest, encoding="utf-8").read())
    if m and m.group(1) not in packages:
        packages.append(m.group(1))
    values = os.path.join(aar, lib, "res", "values", "values.xml")
    if os.path.isfile(values):
        # Debian's aapt knows <item type="id"/> but not the shorter <id/> that newer AARs write.
        text = open(values, encoding="utf-8").read()
        with open(values, "w", encoding="utf-8") as f:
            f.write(re.sub(r"<id name=", '<item type="id" name=', text))
    if os.path.isdir(os.path.join(aar, lib, "res")) and os.listdir(os.path.join(aar, lib, "res")):
        res_dirs.append(os.path.join(aar, lib, "res"))

os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", manifest, "-I", framework, "-J", gen, "-F", os.path.join(target, "resources.ap_"),
       "--extra-packages", ":".join(packages)]
for d in res_dirs:
    cmd += ["-S", d]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % manifest)
    f.write("android_merged_resources=%s\n" % res_dirs[0])
    f.write("android_merged_assets=%s\n" % os.path.join(base, "src", "main", "assets"))
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_custom_package=com.melravel.app\n")
