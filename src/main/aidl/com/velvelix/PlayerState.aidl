package com.velvelix;

parcelable PlayerState;
