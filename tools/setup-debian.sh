#!/usr/bin/env bash
# One-time machine setup (root): Debian's aapt (v1, 10.0.0) + framework-res.apk (API 29) used by tools/android-prep.sh (called from .ci/run)
set -euo pipefail
apt-get update
apt-get install -y aapt android-framework-res unzip perl
