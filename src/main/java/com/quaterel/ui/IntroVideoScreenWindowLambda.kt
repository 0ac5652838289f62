package com.quaterel.ui
