#!/usr/bin/env python3
"""Stand-in for the content server's publishing step: rewrites the manifests of a content folder.

Usage: python3 stubs/manifests.py [folder]   (default: stubs/content)

Every file of the folder is listed with its MD5 and size ("<path> <md5>" then "<size>."). Files under
a segment's folder belong to that segment (a "live" one is downloaded in the background, an
"optional" one when the page asks); all others are required. A subfolder with manifests of its own is
another content (preview/, the preview link's) and is left out; rewrite its manifests by naming it. The manifest variants the app may ask
for get the same text, LF line ends, padded to more than 1 KiB (shorter ones are taken as missing).
"""
import hashlib
import os
import sys

SEGMENTS = [('live', 'extras'), ('optional', 'gallery')]
VARIANTS = ['manifest.txt', 'manifest.dds.txt', 'manifest.phone.dds.txt', 'manifest.ktx.txt',
            'manifest.astc.pvr.txt']
# Comment lines must not end with '.' or hex digits, or the app reads them as sizes or entries
HEADER = '# VCE3D sample content manifest, written by stubs/manifests.py #\n'
PADDING = '# padding line, manifests shorter than 1024 bytes are taken as missing #\n'

root = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), 'content')
files = []
for d, dirs, names in os.walk(root):
    dirs[:] = sorted(x for x in dirs if not os.path.isfile(os.path.join(d, x, 'manifest.txt')))
    for name in sorted(names):
        path = os.path.relpath(os.path.join(d, name), root).replace(os.sep, '/')
        if not (name.startswith('manifest.') and name.endswith('.txt')) and not name.startswith('.'):
            files.append(path)

def entry(path):
    data = open(os.path.join(root, path), 'rb').read()
    return '%s %s\n%d.\n' % (path, hashlib.md5(data).hexdigest(), len(data))

segment_of = lambda path: next((s for k, s in SEGMENTS if path.startswith(s + '/')), None)
text = HEADER + ''.join(entry(p) for p in files if segment_of(p) is None)
for kind, segment in SEGMENTS:
    listed = [p for p in files if segment_of(p) == segment]
    if listed:
        text += '%s %s\n' % (kind, segment) + ''.join(entry(p) for p in listed)
while len(text.encode()) < 1100:
    text += PADDING
for name in VARIANTS:
    with open(os.path.join(root, name), 'w', newline='\n') as f:
        f.write(text)
print('%s: %d files, %d bytes in %s' % (root, len(files), len(text.encode()), ', '.join(VARIANTS)))
