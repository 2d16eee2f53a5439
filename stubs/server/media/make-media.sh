#!/usr/bin/env bash
# Stand-in for the app's servers: how the short test videos in this folder were made (once, with
# Debian's ffmpeg; the .mp4 files are committed, so builds do not need ffmpeg). Each is 8 s of a
# generated picture (and a generated tune for the song clips), kept above the app's 100 kB check.
set -euo pipefail
cd "$(dirname "$0")"
ff() { ffmpeg -hide_banner -loglevel error -y "$@"; }
v=(-c:v libx264 -preset veryslow -pix_fmt yuv420p -movflags +faststart)
ff -f lavfi -i "gradients=s=320x180:r=24:speed=0.02:d=8" "${v[@]}" -b:v 220k bgv-motion.mp4
ff -f lavfi -i "mandelbrot=s=320x180:r=24:end_scale=0.05,trim=duration=8" "${v[@]}" -b:v 220k bgv-nature.mp4
ff -f lavfi -i "life=s=320x180:r=24:mold=10:life_color=#ff7f00:death_color=#202040:mold_color=#603000,trim=duration=8" \
   "${v[@]}" -b:v 220k bgv-dance.mp4
ff -f lavfi -i "testsrc2=s=320x180:r=24:d=8" \
   -f lavfi -i "aevalsrc=0.3*sin(2*PI*t*(440+110*floor(mod(t*2\,4))))*(1-0.6*mod(t*2\,1)):s=44100:d=8" \
   "${v[@]}" -b:v 180k -c:a aac -b:a 64k -shortest song-mtv.mp4
ff -f lavfi -i "cellauto=s=320x180:r=24:rule=110,trim=duration=8" \
   -f lavfi -i "aevalsrc=0.3*sin(2*PI*t*(330+55*floor(mod(t*3\,5)))):s=44100:d=8" \
   "${v[@]}" -b:v 180k -c:a aac -b:a 64k -shortest song-ktv.mp4
ls -l ./*.mp4
