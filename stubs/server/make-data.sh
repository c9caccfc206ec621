#!/bin/sh
# Makes the binary files of the stand-in server's data folder (run by hand; the results are kept in data/):
# the demo page images, the AR frame, a two-page PDF and a short WAV tone. Nothing is fetched from outside.
# Needs ImageMagick (/usr/bin/convert) and python3.
set -e
cd "$(dirname "$0")/data"
CONVERT=/usr/bin/convert

# Page 1: white page, red disc, black title, blue bar.
$CONVERT -size 480x640 xc:white \
    -fill '#d01010' -draw 'circle 240,200 240,60' \
    -fill black -font Helvetica-Bold -pointsize 72 -annotate +95+430 'PAGE 1' \
    -fill '#1030c0' -draw 'rectangle 40,500 440,590' \
    -fill white -pointsize 36 -annotate +130+558 'DEMO ONE' \
    clickerdemo/page1.png

# Page 2: dark blue page, yellow triangle, white title, green squares.
$CONVERT -size 480x640 xc:'#102060' \
    -fill '#f0d000' -draw 'polygon 240,50 420,330 60,330' \
    -fill white -font Helvetica-Bold -pointsize 72 -annotate +95+440 'PAGE 2' \
    -fill '#20b040' -draw 'rectangle 40,490 200,600' -draw 'rectangle 280,490 440,600' \
    clickerdemo/page2.png

# The error-test databases hold page 1 too (their checks come before any matching).
for db in clickerexpired otherappdemo; do
    cp clickerdemo/page1.png "$db/page1.png"
    cp clickerdemo/page1.json "$db/page1.json"
done

# AR frame: transparent middle, orange border, a caption.
$CONVERT -size 480x640 xc:none \
    -fill none -stroke '#ff8000' -strokewidth 24 -draw 'rectangle 12,12 467,627' \
    -stroke none -fill '#ff8000' -font Helvetica-Bold -pointsize 40 -annotate +150+600 'AR DEMO' \
    PNG32:static/frame.png

python3 - <<'PY'
import math, struct

# A two-page PDF with one line of text per page; offsets of the xref table are counted here.
pages = ["Demo PDF - page 1", "Demo PDF - page 2"]
objs = ["<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [4 0 R 6 0 R] /Count 2 >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
for i, text in enumerate(pages):
    page_no, content_no = 4 + 2 * i, 5 + 2 * i
    objs.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
                "/Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>" % content_no)
    stream = "BT /F1 28 Tf 72 760 Td (%s) Tj ET" % text
    objs.append("<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream))
out = b"%PDF-1.4\n"
offsets = []
for n, body in enumerate(objs, 1):
    offsets.append(len(out))
    out += ("%d 0 obj\n%s\nendobj\n" % (n, body)).encode("ascii")
xref = len(out)
out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)).encode("ascii")
for off in offsets:
    out += ("%010d 00000 n \n" % off).encode("ascii")
out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)).encode("ascii")
open("static/sample.pdf", "wb").write(out)

# Half a second of a 440 Hz tone, 8 kHz, 8-bit mono.
rate, n = 8000, 4000
data = bytes(int(128 + 100 * math.sin(2 * math.pi * 440 * i / rate)) for i in range(n))
header = b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) \
    + b"data" + struct.pack("<I", n)
open("static/sample.wav", "wb").write(header + data)
PY
