#!/usr/bin/env bash
# Stand-in for the tablet: makes /cache and a plain-file /dev/block/mmcblk0, a copy of
# IMAGE where one is given, else 64 KiB of zero bytes. A real block device is left alone.
set -e
dev=/dev/block/mmcblk0
if [ -b "$dev" ]; then echo "$dev is a real block device; left alone" >&2; exit 1; fi
mkdir -p /cache /dev/block
if [ -n "$1" ]; then cp "$1" "$dev"; else head -c 65536 /dev/zero > "$dev"; fi
