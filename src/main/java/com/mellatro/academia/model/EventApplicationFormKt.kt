package com.mellatro.academia.model
