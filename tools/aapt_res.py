#!/usr/bin/env python3
"""Link the AARs' resources (+ optional app res dirs) into one resources APK with Debian's aapt,
and let aapt write the R classes of every AAR package (AGP's job); the app's own R.java is in src/main.

usage: aapt_res.py <dir with *.aar> <work dir> <AndroidManifest.xml> <framework-res.apk>
                   <android-all.jar> <R.java out dir> <apk out> [app res dir ...]

Debian's aapt (v1, Android 10) and framework-res (API 29) are older than the AARs, and aapt cannot
read the API 35 resources.arsc of android-all (sparse/offset16 type chunks: "Package Groups (0)").
So before linking:
  * `<id name="x"/>` (aapt2-only shorthand) is rewritten to `<item type="id" name="x"/>`
    (activity, lifecycle-runtime, lifecycle-viewmodel, savedstate);
  * android: attributes the AARs use but framework-res lacks (core 1.15: android:lStar, API 31) are
    declared in a tiny extra "android" package (aapt -x, package id 0x01) with their public ids
    taken from android-all's android.R$attr, and that stub apk is passed as a second -I.
"""
import os, re, shutil, subprocess, sys, zipfile

aar_dir, work, manifest, fw, android_all, r_out, apk_out = sys.argv[1:8]
app_res = [d for d in sys.argv[8:] if os.path.isdir(d)]

fw_attrs = set(re.findall(r'android:attr/(\w+)', subprocess.run(
    ['aapt', 'dump', 'resources', fw], capture_output=True, text=True).stdout))

shutil.rmtree(work, ignore_errors=True)
res_dirs, pkgs, missing = [], [], set()
for f in sorted(os.listdir(aar_dir)):
    if not f.endswith('.aar'):
        continue
    z = zipfile.ZipFile(os.path.join(aar_dir, f))
    names = z.namelist()
    pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
    if 'R.txt' in names and pkg not in pkgs:
        pkgs.append(pkg)
    files = [n for n in names if n.startswith('res/') and not n.endswith('/')]
    if not files:
        continue
    dest = os.path.join(work, f[:-4])
    for n in files:
        z.extract(n, dest)
        p = os.path.join(dest, n)
        if n.endswith('.xml'):
            s = open(p, encoding='utf-8').read()
            missing |= {a for a in re.findall(r'android:(\w+)', s)
                        if a not in fw_attrs and re.search(r'"android:%s"|\bandroid:%s=' % (a, a), s)}
            t = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            if t != s:
                open(p, 'w', encoding='utf-8').write(t)
    res_dirs.append(os.path.join(dest, 'res'))
missing.discard('id')  # "@android:id/..." is not an attr

includes = ['-I', fw]
if missing:  # public ids of the newer framework attrs, from the android-all jar Robolectric runs
    javap = subprocess.run(['javap', '-constants', '-cp', android_all, 'android.R$attr'],
                           capture_output=True, text=True).stdout
    ids = dict(re.findall(r'public static final int (\w+) = (-?\d+);', javap))
    stub = os.path.join(work, 'android-stub')
    os.makedirs(os.path.join(stub, 'res', 'values'))
    open(os.path.join(stub, 'AndroidManifest.xml'), 'w').write('<manifest package="android"/>\n')
    with open(os.path.join(stub, 'res', 'values', 'attrs.xml'), 'w') as o:
        o.write('<resources>\n')
        for a in sorted(missing):
            if a in ids:
                o.write('  <attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n'
                        '  <public type="attr" name="%s" id="0x%08x"/>\n' % (a, a, int(ids[a])))
        o.write('</resources>\n')
    print('aapt_res: android attrs not in %s, declared in a stub: %s' % (
        os.path.basename(fw), ', '.join('%s=0x%08x' % (a, int(ids[a])) for a in sorted(missing) if a in ids)))
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(stub, 'AndroidManifest.xml'),
                    '-S', os.path.join(stub, 'res'), '-F', stub + '.apk'], check=True)
    includes += ['-I', stub + '.apk']

shutil.rmtree(r_out, ignore_errors=True)
os.makedirs(r_out)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest] + includes
for d in app_res + res_dirs:           # the first -S wins on duplicates: app before libraries
    cmd += ['-S', d]
cmd += ['--extra-packages', ':'.join(pkgs), '-J', r_out, '-F', apk_out]
open(os.path.join(work, 'aapt-command.txt'), 'w').write(' '.join(cmd) + '\n')
r = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)
# libandroidfw warns about the stub's shorter/longer attr type ("entry count inconsistent", "beyond type entryCount")
err = [l for l in r.stderr.splitlines() if l.strip() and not re.search(r'ResourceType W .*(entry count inconsistent|beyond type entryCount)', l)]
sys.stderr.write(''.join(l + '\n' for l in err))
if r.returncode:
    sys.exit('aapt failed: ' + ' '.join(cmd))
# the app's own R.java is given in src/main (its ids pinned by res/values/public.xml): keep aapt's copy out
app_pkg = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
app_r = os.path.join(r_out, *app_pkg.split('.'), 'R.java')
if os.path.exists(app_r):
    os.remove(app_r)
print('aapt_res: %d res dirs, R classes for %d packages -> %s' % (len(app_res) + len(res_dirs), len(pkgs) + 1, apk_out))
